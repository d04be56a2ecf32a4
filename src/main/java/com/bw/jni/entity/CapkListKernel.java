package com.bw.jni.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The contactless kernel's list of certification authority public keys.
 */
public class CapkListKernel implements Serializable {

    private final List<CapkKernel> m_List = new ArrayList<CapkKernel>();

    public void add(CapkKernel capk) {
        m_List.add(capk);
    }

    public List<CapkKernel> all() {
        return m_List;
    }

    /**
     * Replaces the key with the same RID and key index.
     *
     * @return the index of the replaced key, -1 when the list holds no such key.
     */
    public int updata(CapkKernel capk) {
        for (int i = 0; i < m_List.size(); i++) {
            CapkKernel old = m_List.get(i);
            if (old.getM_RID().equals(capk.getM_RID()) && old.getM_Index().equals(capk.getM_Index())) {
                m_List.set(i, capk);
                return i;
            }
        }
        return -1;
    }
}
