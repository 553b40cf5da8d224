package com.dorvotra.powerapp.sysservice;

import com.google.gson.Gson;

/**
 * The answer of a call: retCode "0" by default, "1" from PowerDB on an error and from the push
 * server's poll on success; data holds the payload as a JSON string.
 */
public class AJAX_RET {
    /**
     * These defaults give a serialisable answer even when a caller sets nothing.
     */
    private String retCode = "0";
    private String msg = "";
    private String data = "";

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public String toJson() {
        // Gson writes the private fields under their names, so renaming one changes the JSON.
        return new Gson().toJson(this);
    }
}
