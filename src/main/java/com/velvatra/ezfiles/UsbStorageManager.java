/*
 * Keeps one shared connection to a USB mass storage device through libaums. mount picks the first
 * device the library finds, opens it when permission is granted and takes the file system of its
 * first partition. Capacity and free space are read live while a file system is held, and after
 * unmount they come from the values it saved. The device, fileSystem and mounted fields together
 * form the mount state that isMounted, getRootDirectory and the space getters read.
 */
package com.velvatra.ezfiles;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.velvatra.ezfiles.exception.ErrorCodeException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.UnsupportedFileException;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Manages system connection with Usb Mass Storage Devices. */
public class UsbStorageManager {
    /** Instance. */
    private static UsbStorageManager instance;

    /** UsbMassStorageDevice. */
    com.github.mjdev.libaums.UsbMassStorageDevice device;
    /** FileSystem. */
    com.github.mjdev.libaums.fs.FileSystem fileSystem;

    /**
     * Capacity and free space saved at unmount, so the getters can still answer after the file
     * system is dropped. They are zero before any unmount and after resetCachedSpace.
     */
    long cachedCapacity;
    long cachedFreeSpace;

    /** Mounted state. */
    boolean mounted;

    /**
     * Get the UsbStorageManager instance.
     * @return the UsbStorageManager instance
     */
    public static UsbStorageManager getInstance() {
        // Creates the instance lazily on the first call; every later call returns the same object
        // and its mount state.
        if (instance == null) {
            instance = new UsbStorageManager();
        }
        return instance;
    }

    public boolean isDeviceAttached(Context c) {
        // With nothing mounted there is no device to look for, so the method returns false without
        // querying the system.
        if (device == null) {
            return false;
        }
        UsbDevice dev = device.getUsbDevice();
        UsbManager manager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        for (UsbDevice d : manager.getDeviceList().values()) {
            // Matches by platform device id against the currently connected devices, so a mounted
            // device that was unplugged gives false.
            if (d.getDeviceId() == dev.getDeviceId()) {
                return true;
            }
        }
        return false;
    }

    public void updateMounted(Context c) {
        this.mounted = isDeviceAttached(c);
    }

    public void resetCachedSpace() {
        cachedCapacity = 0;
        cachedFreeSpace = 0;
    }

    /** Unmount the usb device. */
    public void unmount() {
        if (device != null) {
            //save capacity and free space
            cachedCapacity = getCapacity();
            cachedFreeSpace = getFreeSpace();

            device.close();
            device = null;
            fileSystem = null;
            mounted = false;
        }
    }

    /** Mount the first usb device found. */
    public boolean mount(Context c) throws FileException {
        // A remount always closes the previous device first, which also refreshes the cached space
        // values.
        if (device != null) {
            unmount();
        }

        com.github.mjdev.libaums.UsbMassStorageDevice[] devices = com.github.mjdev.libaums.UsbMassStorageDevice.getMassStorageDevices(c);
        if (devices != null && devices.length > 0) {
            // Only the first mass storage device returned is used; any others stay unopened.
            com.github.mjdev.libaums.UsbMassStorageDevice d = devices[0];

            // Without permission nothing is opened and mount returns false, so the caller has to
            // obtain permission and call again.
            if (!hasPermission2(c, d.getUsbDevice())) {
                device = null;
            } else {
                try {
                    d.init();
                    // Assigned only after init succeeds, so the catch blocks can tell from a null
                    // device that the device was partly opened and must be closed. A failure after
                    // this point leaves the device mounted.
                    device = d;

                    //have device
                    List<com.github.mjdev.libaums.partition.Partition> partitions = d.getPartitions();
                    // With no partitions, error 7 is thrown only when a list was read (no supported file system). Otherwise the
                    // device stays mounted with no file system.
                    if (partitions == null || partitions.isEmpty()) {
                        if (partitions != null) {
                            throw new ErrorCodeException(7);
                        }
                    } else {
                        // Only the first partition is used. A null entry leaves the device mounted
                        // with no file system, and getRootDirectory then returns null.
                        com.github.mjdev.libaums.partition.Partition partition = partitions.get(0);
                        if (partition != null) {
                            fileSystem = partition.getFileSystem();
                        }
                    }
                } catch (com.github.mjdev.libaums.fs.FileSystemFactory.UnsupportedFileSystemException e) {
                    e.printStackTrace();
                    throw new UnsupportedFileException(e);
                } catch (com.github.mjdev.libaums.partition.PartitionTableFactory.UnsupportedPartitionTableException e) {
                    e.printStackTrace();
                    if (device == null) {
                        closeQuietly(d);
                    }
                    throw new UnsupportedFileException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (device == null) {
                        closeQuietly(d);
                    }
                    // A report is sent only when device was already assigned and is still
                    // connected. A failure inside init leaves device null, so isDeviceAttached
                    // returns false and nothing is reported.
                    if (isDeviceAttached(c)) {
                        ReportBuilder report = Reporter.create();
                        report.begin();
                        report.setName("!!UsbStorage Init 3!!");
                        report.setThrowable(e);
                        report.send();
                    }
                } catch (NullPointerException e) {
                    // Runtime failures from the library are reported under distinct names and
                    // swallowed. As with IOException, mount still returns true if init had already
                    // succeeded.
                    ReportBuilder report = Reporter.create();
                    report.begin();
                    report.setName("!!UsbStorage Init!!");
                    report.setThrowable(e);
                    report.send();
                } catch (IllegalArgumentException e) {
                    ReportBuilder report = Reporter.create();
                    report.begin();
                    report.setName("!!UsbStorage Init 2!!");
                    report.setThrowable(e);
                    report.send();
                } catch (IllegalStateException e) {
                    ReportBuilder report = Reporter.create();
                    report.begin();
                    report.setName("!!UsbStorage Init 4!!");
                    report.setThrowable(e);
                    report.send();
                }
            }
        } else {
            device = null;
        }

        // Example: permission is granted, init succeeds and getPartitions throws an IOException,
        // so device is set and mount returns true while fileSystem stays null.
        mounted = (device != null);
        return mounted;
    }

    /** Closes a device that failed to initialize, ignoring errors from a partly opened device. */
    private static void closeQuietly(com.github.mjdev.libaums.UsbMassStorageDevice d) {
        try {
            d.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Find a usb mass storage device. Returns null if none is found. */
    public UsbDevice findUsbDevice(Context c) {
        UsbManager manager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> list;
        try {
             // A NullPointerException while reading the device list is treated as having no
             // device.
             list = manager.getDeviceList();
        } catch(NullPointerException e) {
             return null;
        }

        for (UsbDevice dev : list.values()) {
            // Check device interface
            int count = dev.getInterfaceCount();

            for (int i = 0; i < count; i++) {
                UsbInterface intf = dev.getInterface(i);

                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
                        && intf.getInterfaceSubclass() == 6 // SCSI transparent command set
                        && intf.getInterfaceProtocol() == 80) { // Bulk-Only Transport
                    // An interface qualifies only with at least one bulk OUT and one bulk IN
                    // endpoint; when several match, the last one in each direction is kept.
                    int endpointCnt = intf.getEndpointCount();

                    UsbEndpoint ep1 = null, ep2 = null;
                    for (int epi = 0; epi < endpointCnt; epi++) {
                        UsbEndpoint ep = intf.getEndpoint(epi);

                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                                ep1 = ep;
                            } else {
                                ep2 = ep;
                            }
                        }
                    }

                    // Moves on to the next interface of the same device instead of rejecting the
                    // whole device.
                    if (ep1 == null || ep2 == null)
                        continue;

                    return dev;
                }
            }
        }
        return null;
    }

    /** Detach usb storage. */
    public boolean detach() {
        unmount();
        return true;
    }

    /**
     * Returns capacity of usb storage.
     * @return the capacity
     */
    public long getCapacity() {
        if (fileSystem != null) {
            return fileSystem.getCapacity();
        }
        // With no file system held, this returns whatever the last unmount saved.
        return cachedCapacity;
    }

    /**
     * Returns free space of usb storage.
     * @return the free space
     */
    public long getFreeSpace() {
        if (fileSystem != null) {
            return fileSystem.getFreeSpace();
        }
        return cachedFreeSpace;
    }

    /** Returns the usb device root directory. */
    public com.github.mjdev.libaums.fs.UsbFile getRootDirectory() {
        if (fileSystem == null)
            return null;

        return fileSystem.getRootDirectory();
    }

    /** Returns true if there is permission to access the given device. */
    public boolean hasPermission2(Context c, UsbDevice d) {
        if (d == null) {
            return false;
        }

        UsbManager usbManager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        return usbManager.hasPermission(d);
    }

    /** Returns true if the device is mounted. */
    public boolean isMounted() {
        // Needs both a device object and the flag, so updateMounted finding the device attached is
        // not enough once unmount has run.
        return device != null && mounted;
    }

    public void release() {
        if (device == null)
            return;
        // Closes the device but leaves device, fileSystem and mounted unchanged, so isMounted can
        // still return true afterwards.
        device.close();
    }
}
