/*
 * Supplies the open-source notices list. Each entry pairs a component name with a link to its
 * license text, and the whole list is sorted before it is returned.
 */
package com.velvatra.ezfiles;

import com.velvatra.ezfiles.oss.OssLicense;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OssLicenses {

    /**
     * Builds a new ArrayList on every call, so a caller may change the result without affecting
     * later calls. Fifteen entries are added in a fixed order before sorting.
     */
    public static List<OssLicense> getLicenses() {
        List<OssLicense> licenses = new ArrayList<OssLicense>();
        licenses.add(new OssLicense("Android Open Source Project", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("Apache Commons", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("Google APIs Client Library", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("ExoPlayer", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("JSch", "http://www.opensource.org/licenses/bsd-license"));
        licenses.add(new OssLicense("Box Android SDK", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("JCIFS", "http://www.gnu.org/licenses/lgpl-2.1.txt"));
        licenses.add(new OssLicense("smbj", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("libaums", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("Microsoft Graph SDK for Android", "http://opensource.org/licenses/MIT"));
        licenses.add(new OssLicense("Dropbox Core SDK", "http://opensource.org/licenses/MIT"));
        licenses.add(new OssLicense("Glide", "https://github.com/bumptech/glide/blob/master/LICENSE"));
        licenses.add(new OssLicense("Universal Image Loader", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("Subsampling Scale Image View", "http://www.apache.org/licenses/LICENSE-2.0.txt"));
        licenses.add(new OssLicense("Juniversalchardet", "https://www.mozilla.org/en-US/MPL/1.1/"));
        // Sorting uses the natural ordering of OssLicense, so the returned order comes from its
        // compareTo and not from the order of the add calls. A new entry can be added anywhere
        // above without manual placement.
        Collections.sort(licenses);
        return licenses;
    }
}
