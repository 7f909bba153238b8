/*
 * Tracks the storage locations the app can show: their enabled state, per-location counts, sizes,
 * usage and labels, and per-library base values. initLocations, run by the constructor, registers
 * a fixed set of built-in locations plus the SD card and USB volumes LocalManager reports, then
 * builds the indexed list used by getLocation and isLocationEnabled. The get...Locations methods
 * build a fresh list for each screen. The home and drawer lists also register newly seen volumes
 * and set the camera and system flags that updateEnabledStates reads. updateLocationInfo stores
 * display data that the label, size and usage getters return.
 */
package com.velvatra.ezfiles.cache2;

import android.content.Context;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.user.UserSettings;
import com.velvatra.ezfiles.util.AssertUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageLocationList {
   /**
    * Built from states.keySet(), so a location's index follows HashMap iteration order rather than
    * registration order, and it can shift whenever new volumes are registered.
    */
   private List<StorageVolume2> orderedLocations;
   /**
    * Keys are the StorageVolume2 instances from getOrCreate; each LocationInfo holds that
    * location's state and display data.
    */
   private Map<StorageVolume2,LocationInfo> states;
   /**
    * Keyed by library type and filled only through putLibraryBase; initLocations empties it.
    */
   private Map<StorageLocation,LibraryBase> libraryBases;
   private boolean cameraEnabled;
   private boolean systemEnabled;
   private Context context;

   /**
    * Holds one library's base values for main storage and for the SD card, read back through
    * getLibraryBase.
    */
   public static class LibraryBase {
      long mainBase;
      long sdcardBase;

      LibraryBase(long mainBase,long sdcardBase) {
         this.mainBase=mainBase;
         this.sdcardBase=sdcardBase;
      }
   }

   public static class LocationInfo {
      // 1 when enabled, 0 when disabled
      int state;
      /**
       * Null means not yet reported; the getters then fall back to 0 or an empty label.
       */
      Integer count;
      Long size;
      Float usage;
      String label;
      String subtitle;

      LocationInfo(int state) {
         this.state=state;
      }
   }

   public StorageLocationList(Context activity) {
      context=activity;

      initLocations();
   }

   private void addExternalVolumes(List<StorageVolume2> locations) {
      List<StorageVolume2> externalVolumes=LocalManager.getInstance().getUsbVolumes();
      if(externalVolumes!=null) {
         locations.addAll(externalVolumes);

         registerLocations(externalVolumes);
      }
   }

   /**
    * Only volumes with no existing state get a new enabled entry, so known volumes keep their
    * state and display data. The index list is rebuilt only when something new was added.
    */
   private void registerLocations(List<StorageVolume2> locations) {
      boolean newRegistered=false;
      for(StorageVolume2 location: locations) {
         if(states.get(location)==null) {
            registerLocation(location.getType(),location.getIndex(),1);
            newRegistered=true;
         }
      }

      if(newRegistered) {
         orderedLocations=new ArrayList<>(states.keySet());
      }
   }

   private void registerLocation(StorageLocation type,int index,int state) {
      // Registering a location that is already known replaces its LocationInfo with a fresh one,
      // which clears its count, size, usage and labels.
      StorageVolume2 location=StorageVolume2.getOrCreate(type,index);
      states.put(location,new LocationInfo(state));
   }

   private void addLocation(List<StorageVolume2> addTo,StorageLocation type,int index) {
      addTo.add(StorageVolume2.getOrCreate(type,index));
   }

   private boolean addSecondaryVolumes(List<StorageVolume2> locations) {
      // Secondary SD card volumes are listed only when this SDK check passes. The return value
      // tells getHomeLocations whether any were added.
      if(!SdkVersions.isSdkAtLeast24Gate8()) {
         return false;
      }
      List<StorageVolume2> sdcards=LocalManager.getInstance().getSdcardVolumes();
      if(sdcards!=null) {
         locations.addAll(sdcards);

         registerLocations(sdcards);
         return true;
      }
      return false;
   }

   private void addUsbVolumes(List<StorageVolume2> locations) {
      List<StorageVolume2> sdcards=LocalManager.getInstance().getUsbLocations();
      if(sdcards!=null) {
         locations.addAll(sdcards);

         registerLocations(sdcards);
      }
   }

   /**
    * External volumes follow their current availability. Camera and system follow the flags last
    * set by getHomeLocations and getDrawerLocations, so those need to run first for current
    * values. All other types keep the state they have.
    */
   public synchronized void updateEnabledStates() {
      for(StorageVolume2 location: states.keySet()) {
         if(StorageLocation.isExternalVolume(location.getType())) {
            LocationInfo state=states.get(location);
            if(StorageLocation.isAvailable(location,false)) {
               state.state=1;
            } else {
               state.state=0;
            }
         } else if(location.getType()==StorageLocation.CAMERA) {
            LocationInfo state=states.get(location);
            if(cameraEnabled) {
               state.state=1;
            } else {
               state.state=0;
            }
         } else if(location.getType()==StorageLocation.SYSTEM) {
            LocationInfo state=states.get(location);
            if(systemEnabled) {
               state.state=1;
            } else {
               state.state=0;
            }
         }
      }
   }

   /**
    * Builds the home screen list: main storage first, then an SD card entry unless the recycle
    * check fails and the device is internal only. Then come secondary, USB and external volumes,
    * then the fixed library and network entries, with debug only in admin mode.
    */
   public List<StorageVolume2> getHomeLocations() {
      ArrayList<StorageVolume2> toReturn=new ArrayList<StorageVolume2>();

      addLocation(toReturn, StorageLocation.MAINSTORAGE,0);

      if(LocalManager.getInstance().isSdcardRecycleAvailable()) {
         addLocation(toReturn,StorageLocation.SDCARD,0);
      } else if(!LocalManager.getInstance().isInternalOnly()) {
         if(LocalManager.getInstance().canUseSdcardRecycle()) {
            addLocation(toReturn,StorageLocation.SDCARD,0);
         } else {
            addLocation(toReturn,StorageLocation.SDCARD,0);
         }
      }

      // secondary volumes replace the default SD card entry
      if(addSecondaryVolumes(toReturn) && !LocalManager.getInstance().isSdcardRecycleAvailable()) {
         // The default SD card entry is removed only when the Nougat-or-later ChromeOS check
         // passes; otherwise it stays and an unreachable case is reported.
         if(SdkVersions.isNougatOrLaterChromeOs()) {
            toReturn.remove(StorageVolume2.sdCard);
         } else {
            AssertUtils.reportUnreachable("MULTI SDCARD USED WHEN SECONDARY STORAGE NOT AVAILABLE");
         }
      }

      addUsbVolumes(toReturn);

      addExternalVolumes(toReturn);

      addLocation(toReturn, StorageLocation.DOWNLOAD,0);

      cameraEnabled=false;

      addLocation(toReturn, StorageLocation.IMAGE,0);
      addLocation(toReturn, StorageLocation.AUDIO,0);
      addLocation(toReturn, StorageLocation.VIDEO,0);
      addLocation(toReturn, StorageLocation.DOCUMENT,0);
      addLocation(toReturn,StorageLocation.APP,0);

      addLocation(toReturn, StorageLocation.NEW_FILES,0);

      addLocation(toReturn, StorageLocation.CLOUD,0);

      addLocation(toReturn,StorageLocation.REMOTE,0);

      addLocation(toReturn, StorageLocation.SERVER,0);

      if(UserSettings.isAdminMode()) {
         addLocation(toReturn, StorageLocation.DEBUG,0);
      }

      return toReturn;
   }

   /**
    * i indexes orderedLocations, so an index outside 0..getLocationCount()-1 throws
    * IndexOutOfBoundsException.
    */
   public StorageVolume2 getLocation(int i) {
      return orderedLocations.get(i);
   }

   public int getLocationCount() {
      return orderedLocations.size();
   }

   /**
    * Returns -1 when the location was never registered.
    */
   public int indexOfLocation(StorageVolume2 locationKey) {
      return orderedLocations.indexOf(locationKey);
   }

   /**
    * The SD card entry appears only when recycle is available, or when the device is not internal
    * only and canUseSdcardRecycle passes. Unlike the home list, secondary volumes are added beside
    * it instead of replacing it. This method also sets systemEnabled from the show-system
    * preference.
    */
   public List<StorageVolume2> getDrawerLocations() {
      ArrayList<StorageVolume2> toReturn=new ArrayList<StorageVolume2>();

      addLocation(toReturn,StorageLocation.MAINSTORAGE,0);

      if(LocalManager.getInstance().isSdcardRecycleAvailable()) {
         addLocation(toReturn,StorageLocation.SDCARD,0);
      } else if(!LocalManager.getInstance().isInternalOnly() && LocalManager.getInstance().canUseSdcardRecycle()) {
         addLocation(toReturn,StorageLocation.SDCARD,0);
      }

      addSecondaryVolumes(toReturn);

      addUsbVolumes(toReturn);

      addExternalVolumes(toReturn);

      if(AppPrefs.isShowSystem(context)) {
         addLocation(toReturn,StorageLocation.SYSTEM,0);
         systemEnabled=true;
      } else {
         systemEnabled=false;
      }

      addLocation(toReturn, StorageLocation.DOWNLOAD,0);

      addLocation(toReturn,StorageLocation.APP,0);

      addLocation(toReturn,StorageLocation.RECYCLE_BIN_CARD,0);

      if(UserSettings.isAdminMode()) {
         addLocation(toReturn,StorageLocation.DEBUG,0);
      }

      return toReturn;
   }

   public List<StorageVolume2> getMediaLocations() {
      ArrayList<StorageVolume2> toReturn=new ArrayList<StorageVolume2>();

      addLocation(toReturn,StorageLocation.IMAGE,0);

      addLocation(toReturn,StorageLocation.AUDIO,0);

      addLocation(toReturn,StorageLocation.VIDEO,0);

      addLocation(toReturn,StorageLocation.DOCUMENT,0);

      addLocation(toReturn,StorageLocation.NEW_FILES,0);
      return toReturn;
   }

   public List<StorageVolume2> getCloudLocations() {
      ArrayList<StorageVolume2> toReturn=new ArrayList<StorageVolume2>();

      addLocation(toReturn,StorageLocation.CLOUD,0);

      addLocation(toReturn,StorageLocation.REMOTE,0);

      addLocation(toReturn,StorageLocation.SERVER,0);

      return toReturn;
   }

   /**
    * A fixed list with USB storage at index 0 and no volume lookups, so nothing new gets
    * registered here.
    */
   public List<StorageVolume2> getPickerLocations() {
      ArrayList<StorageVolume2> toReturn=new ArrayList<StorageVolume2>();

      addLocation(toReturn,StorageLocation.MAINSTORAGE,0);

      addLocation(toReturn,StorageLocation.USBSTORAGE,0);

      addLocation(toReturn,StorageLocation.DOWNLOAD,0);

      addLocation(toReturn,StorageLocation.IMAGE,0);

      addLocation(toReturn,StorageLocation.AUDIO,0);

      addLocation(toReturn,StorageLocation.VIDEO,0);

      addLocation(toReturn,StorageLocation.DOCUMENT,0);

      if(UserSettings.isAdminMode()) {
         addLocation(toReturn,StorageLocation.DEBUG,0);
      }

      return toReturn;
   }

   /*
    * Returns 0 when no size is known for the location.
    */
   public long getLocationSize(StorageVolume2 locationKey) {
      LocationInfo state=states.get(locationKey);
      if(state!=null) {
         if(state.size!=null) {
            return state.size;
         }
      }
      return 0;
   }

   public float getLocationUsage(StorageVolume2 locationKey) {
      LocationInfo state=states.get(locationKey);
      if(state!=null) {
         if(state.usage!=null) {
            return state.usage;
         }
      }
      return 0;
   }

   public boolean hasLibraryBase(StorageLocation libraryType) {
      // True as soon as putLibraryBase has stored an entry for the type, even one whose values are
      // zero.
      LibraryBase libraryBase=libraryBases.get(libraryType);
      if(libraryBase!=null) {
         return true;
      }
      return false;
   }

   // Returns 0 when no base is stored and -1 for a region other than main storage or SD card.
   public long getLibraryBase(StorageLocation libraryType,StorageLocation region) {
      LibraryBase libraryBase=libraryBases.get(libraryType);
      if(libraryBase!=null) {
         // Only main storage and SD card have stored bases.
         if(region==StorageLocation.MAINSTORAGE) {
            return libraryBase.mainBase;
         } else if(region==StorageLocation.SDCARD) {
            return libraryBase.sdcardBase;
         } else {
            AssertUtils.reportUnreachable("INVALID LIBRARY BASE LOCATION");
            return -1;
         }
      }
      return 0;
   }

   public boolean hasUsage(StorageVolume2 locationId) {
      LocationInfo locationInfo=states.get(locationId);
      if(locationInfo!=null) {
         if(locationInfo.usage!=null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Every entry in orderedLocations comes from states.keySet(), so the lookup finds a state while
    * the two stay in step.
    */
   public boolean isLocationEnabled(int location) {
      return states.get(getLocation(location)).state==1;
   }

   /**
    * Re-running discards all states, counts, labels and library bases. Built-in entries start
    * enabled (1) or disabled (0) as listed here; updateEnabledStates never changes the disabled
    * media entries, so only resetLocation sets them to 1.
    */
   public synchronized void initLocations() {
      states=new HashMap<>();
      libraryBases=new HashMap<>();

      registerLocation(StorageLocation.MAINSTORAGE,0,1);

      registerLocation(StorageLocation.SDCARD,0,1);

      registerLocation(StorageLocation.DOWNLOAD,0,1);

      registerLocation(StorageLocation.SYSTEM,0,1);

      registerLocation(StorageLocation.IMAGE,0,0);

      registerLocation(StorageLocation.AUDIO,0,0);

      registerLocation(StorageLocation.VIDEO,0,0);

      registerLocation(StorageLocation.DOCUMENT,0,0);

      registerLocation(StorageLocation.APP,0,1);

      registerLocation(StorageLocation.NEW_FILES,0,0);

      registerLocation(StorageLocation.CLOUD,0,1);

      registerLocation(StorageLocation.REMOTE,0,1);

      registerLocation(StorageLocation.SERVER,0,0);

      if(UserSettings.isAdminMode()) {
         registerLocation(StorageLocation.DEBUG,0,0);
      }

      // Volumes that already have a state are skipped by registerLocations, so calling these three
      // lookups one after another adds no duplicate keys.
      List<StorageVolume2> removable=LocalManager.getInstance().getSdcardVolumes();
      if(removable!=null) {
         registerLocations(removable);
      }

      removable=LocalManager.getInstance().getUsbLocations();
      if(removable!=null) {
         registerLocations(removable);
      }

      List<StorageVolume2> allVolumes=LocalManager.getInstance().getUsbVolumes();
      if(allVolumes!=null) {
         registerLocations(allVolumes);
      }

      registerLocation(StorageLocation.RECYCLE_BIN_CARD,0,1);

      // Rebuilt last so the index list includes the recycle bin entry and every registered volume.
      orderedLocations=new ArrayList<StorageVolume2>(states.keySet());
   }

   /**
    * Example: label "Images" with count 12 gives "Images (12)"; with no label text it gives "
    * (12)"; a count of 0 or null adds nothing; an unknown location gives "".
    */
   public String getLocationLabel(StorageVolume2 locationKey,boolean useStorageSize) {
      LocationInfo locationInfo=states.get(locationKey);
      String label="";
      if(locationInfo!=null) {
         if(useStorageSize) {
            // allowed to be null, simply not shown
            if(locationInfo.subtitle!=null) {
               label=locationInfo.subtitle;
            }
         } else {
            // allowed to be null, simply not shown
            if(locationInfo.label!=null) {
               label=locationInfo.label;
            }
         }
         if(locationInfo.count!=null && locationInfo.count>0) {
            label=String.format("%s (%d)",label,locationInfo.count);
         }
      }
      return label;
   }

   /*
    * Places a location back in its default enabled state (setting to 1).
    */
   public synchronized void resetLocation(StorageVolume2 myFocus) {
      // Replaces the LocationInfo, so the count, size, usage and labels are cleared.
      // updateEnabledStates may then turn an external, camera or system entry back to 0.
      registerLocation(myFocus.getType(),myFocus.getIndex(),1);
      updateEnabledStates();
   }

   /**
    * Does nothing for a location with no registered state. An imageCount of 0 is stored but not
    * shown by getLocationLabel.
    */
   public void updateLocationInfo(StorageVolume2 dest,int imageCount,long size,float usage,String libTitle,String storageInfo) {
      LocationInfo locationInfo=states.get(dest);
      if(locationInfo!=null) {
         locationInfo.count=imageCount;
         locationInfo.size=size;
         locationInfo.label=libTitle;
         locationInfo.subtitle=storageInfo;
         locationInfo.usage=usage;
      }
   }

   /**
    * Replaces any earlier base stored for the same library type.
    */
   public void putLibraryBase(StorageLocation location,long mainStorageBase,long sdCardBase) {
      LibraryBase libraryBase=new LibraryBase(mainStorageBase,sdCardBase);
      libraryBases.put(location,libraryBase);
   }
}
