/*
 * Declares a callback that receives a connected service object and its ServiceConnection.
 */
package it.privodex;

import android.content.ServiceConnection;

public interface IAIDLListener {

    public static final int STATE_UNKNOW = -1;

    public void serviceConnected(Object iAidlPrinted, ServiceConnection serviceConnection);
}
