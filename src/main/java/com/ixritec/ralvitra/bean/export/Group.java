package com.ixritec.ralvitra.bean.export;

import java.util.List;

/** A device group of the account: its id and the dids in it. */
public class Group {
    private int id;
    /**
     * Null until setDids is called; the list passed in is stored as is.
     */
    private List<String> dids;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }
}
