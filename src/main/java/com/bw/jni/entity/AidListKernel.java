package com.bw.jni.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contactless kernel's AID list.
 */
public class AidListKernel implements Serializable {

    private final List<AidKernel> m_List = new ArrayList<AidKernel>();

    public void add(AidKernel aid) {
        m_List.add(aid);
    }

    public List<AidKernel> all() {
        return m_List;
    }

    /**
     * Replaces the entry with the same AID.
     *
     * @return the index of the replaced entry, -1 when the list holds no such AID.
     */
    public int updata(AidKernel aid) {
        for (int i = 0; i < m_List.size(); i++) {
            if (Arrays.equals(m_List.get(i).getM_pAID(), aid.getM_pAID())) {
                m_List.set(i, aid);
                return i;
            }
        }
        return -1;
    }
}
