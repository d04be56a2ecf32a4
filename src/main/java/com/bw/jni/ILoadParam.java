/*
 * Declares the store behind the contactless kernel: one get and one save for each of ten kinds of
 * parameters, from the kernel config, terminal info, AID list and CAPK list to six scheme
 * parameter sets. A save replaces the whole stored object of its kind, so callers change a list or
 * a scheme by getting it, modifying it and saving it back.
 */
package com.bw.jni;

import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.TerminalInfoKernel;

/**
 * Store of the contactless kernel's parameters: each get returns what the last save of its kind
 * stored, or defaults before the first save.
 */
public interface ILoadParam {

    ConfigKernel getConfigKernel();

    void SaveConfigKernel(ConfigKernel config);

    TerminalInfoKernel getTerminalInfo();

    void SaveTerminalInfo(TerminalInfoKernel info);

    AidListKernel getAidLoadParam();

    /**
     * Stores the whole AID list; there is no save for a single entry, so changing one AID means
     * saving the list again.
     */
    void SaveAidLoadParam(AidListKernel aids);

    CapkListKernel getCapkLoadParam();

    void SaveCapkLoadParam(CapkListKernel capks);

    AmexParameter getAmexParameter();

    void SaveAmexParam(AmexParameter param);

    DiscoverParameter getDiscoverParameter();

    void SaveDiscoverParam(DiscoverParameter param);

    MastrtParameter getMastrtParameter();

    void SaveMastrtParam(MastrtParameter param);

    MirParameter getMirParameter();

    void SaveMirParam(MirParameter param);

    QuicsParameter getQuicsParameter();

    void SaveQuicsParam(QuicsParameter param);

    QvsdcParameter getQvsdcParameter();

    void SaveQvsdcParam(QvsdcParameter param);
}
