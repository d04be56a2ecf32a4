/*
 * Implements the parameter store with Java serialization. Each kind has a fixed key, which file
 * turns into picc_<key>.dat in the current application's files folder; save writes the object
 * there and load reads it back. Nothing is cached, so every get reads the file again and returns a
 * new object, and changes to a returned object persist only after the matching save. Any read
 * failure yields the defaults the getter passed, and write failures are only logged.
 */
package com.bw.jni;

import android.app.ActivityThread;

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
import com.tormerix.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps each kind of kernel parameter in its own file in the application's files folder, so every
 * LoadParam of the process, and the next start, reads what was saved last.
 */
public class LoadParam implements ILoadParam {

    @Override
    public ConfigKernel getConfigKernel() {
        return load("config", new ConfigKernel());
    }

    @Override
    public void SaveConfigKernel(ConfigKernel config) {
        save("config", config);
    }

    @Override
    public TerminalInfoKernel getTerminalInfo() {
        return load("terminal", new TerminalInfoKernel());
    }

    @Override
    public void SaveTerminalInfo(TerminalInfoKernel info) {
        save("terminal", info);
    }

    @Override
    public AidListKernel getAidLoadParam() {
        return load("aid", new AidListKernel());
    }

    @Override
    public void SaveAidLoadParam(AidListKernel aids) {
        save("aid", aids);
    }

    @Override
    public CapkListKernel getCapkLoadParam() {
        return load("capk", new CapkListKernel());
    }

    @Override
    public void SaveCapkLoadParam(CapkListKernel capks) {
        save("capk", capks);
    }

    @Override
    public AmexParameter getAmexParameter() {
        return load("amex", new AmexParameter());
    }

    @Override
    public void SaveAmexParam(AmexParameter param) {
        save("amex", param);
    }

    @Override
    public DiscoverParameter getDiscoverParameter() {
        return load("discover", new DiscoverParameter());
    }

    @Override
    public void SaveDiscoverParam(DiscoverParameter param) {
        save("discover", param);
    }

    @Override
    public MastrtParameter getMastrtParameter() {
        // The key "mastrt" names the file picc_mastrt.dat; if a key is renamed, earlier saves are
        // no longer found and the getter falls back to defaults.
        return load("mastrt", new MastrtParameter());
    }

    @Override
    public void SaveMastrtParam(MastrtParameter param) {
        save("mastrt", param);
    }

    @Override
    public MirParameter getMirParameter() {
        return load("mir", new MirParameter());
    }

    @Override
    public void SaveMirParam(MirParameter param) {
        save("mir", param);
    }

    @Override
    public QuicsParameter getQuicsParameter() {
        return load("quics", new QuicsParameter());
    }

    @Override
    public void SaveQuicsParam(QuicsParameter param) {
        save("quics", param);
    }

    @Override
    public QvsdcParameter getQvsdcParameter() {
        return load("qvsdc", new QvsdcParameter());
    }

    @Override
    public void SaveQvsdcParam(QvsdcParameter param) {
        save("qvsdc", param);
    }

    private static File file(String name) {
        // Resolved from ActivityThread.currentApplication on every call, so the process needs a
        // running application before any get or save.
        return new File(ActivityThread.currentApplication().getFilesDir(), "picc_" + name + ".dat");
    }

    /**
     * @return the object last saved under name, or defaults when none was saved or it can't be read.
     */
    @SuppressWarnings("unchecked")
    private <T> T load(String name, T defaults) {
        File f = file(name);
        // A missing file is the normal state before the first save; it returns the defaults
        // without logging.
        if (!f.exists()) {
            return defaults;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
            try {
                // The cast is unchecked, so if the file holds another class, the
                // ClassCastException arises where the caller assigns the result, not here.
                return (T) in.readObject();
            } finally {
                // Closed in finally, so the stream is released even when readObject throws.
                in.close();
            }
        } catch (IOException e) {
            LogUtil.e(getClass(), "reading " + f + " failed: " + e);
            return defaults;
        } catch (ClassNotFoundException e) {
            LogUtil.e(getClass(), "reading " + f + " failed: " + e);
            return defaults;
        }
    }

    private void save(String name, Serializable param) {
        File f = file(name);
        try {
            // FileOutputStream truncates the old file at once, so a write that fails midway leaves
            // a partial file that load reports as unreadable and answers with defaults.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
            try {
                // Serializes the whole object graph; any referenced object that isn't Serializable
                // throws NotSerializableException, which is an IOException caught below.
                out.writeObject(param);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The caller isn't told of the failure; a later get returns whatever the file then
            // holds, or defaults.
            LogUtil.e(getClass(), "writing " + f + " failed: " + e);
        }
    }
}
