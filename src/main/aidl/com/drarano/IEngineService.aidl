package com.drarano;

import com.drarano.IMaskingStatus;
import com.drarano.IProtector;

/** The engine process (:engine). A String result is "" on success, otherwise the refusal or error. */
interface IEngineService {
    String startXray(in ParcelFileDescriptor tunFd, String configJson);
    String startMihomo(in ParcelFileDescriptor tunFd, String configYaml, String homeDir);
    String startXrayFromFile(in ParcelFileDescriptor tunFd, String configPath);
    String startMihomoFromFile(in ParcelFileDescriptor tunFd, String configPath, String homeDir);
    String startXrayNoTunFromFile(String configPath);
    String startMihomoNoTunFromFile(String configPath, String homeDir);
    void setProtector(IProtector protector);
    void armSocketWatch(int seconds);
    String wireguardDiag();
    int redialWireguard();
    String wireguardImpl();
    String requireHandshake(String tag);
    String wireguardHandshakeFact(String tag);
    String applyMasking(String maskingSnapshotJson, String configVersionRef, String carrierMapJson);
    void registerMaskingStatus(IMaskingStatus cb);
    void stop();
}
