/*
 * Holds the outcome of one sync request: a result code, a command type and name, a server request
 * id and a ringer mode, each read and written through plain accessors.
 */
package com.zalnomex.facecall.i2conSyncAdapter;

import java.net.HttpURLConnection;

public class VolleyGson {
    /**
     * Null means no code has been set. The getter then reports HTTP_OK (200).
     */
    private Integer syncResultCode = null;
    /**
     * Stays -1 until setCommandType is called.
     */
    private int commandType = -1;
    private String commandName;
    private Long requestServerId = null;

    private Integer ringerMode = null;


    public VolleyGson() {
    }

    public VolleyGson(int syncError)
    {
        syncResultCode = syncError;
    }

    public Integer getSyncResultCode() {
        return syncResultCode == null ? HttpURLConnection.HTTP_OK : syncResultCode;
    }

    public void setSyncResultCode(Integer responseCode) {
        this.syncResultCode = responseCode;
    }

    public Integer getRingerMode() {
        return ringerMode;
    }

    public void setRingerMode(Integer ringerMode) {
        this.ringerMode = ringerMode;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }


    public String getCommandName() {
        // Returns the text "null" when unset, so callers never receive a null name.
        return null != commandName ? commandName : "null";
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public Long getRequestServerId()
    {
        return requestServerId;
    }

    public void setRequestServerId(Long requestServerId) {
        this.requestServerId = requestServerId;
    }

}
