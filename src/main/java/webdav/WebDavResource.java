/*
 * Builds a read-only view of one WebDAV response entry. The constructor runs a series of parse
 * methods, and each one scans the entry's propstat list in order for a usable prop value. Only the
 * href, last-modified date, content type, content length, read-only, visible and thumbnail values
 * are kept. Collections are recognised through the resourcetype: parseContentType turns them into
 * "httpd/unix-directory", and isDirectory compares against that same string.
 */
package webdav;

import com.telralix.utilsone.gson.Propstat;
import com.telralix.utilsone.gson.Resourcetype;
import com.telralix.utilsone.gson.Response;
import com.telralix.utilsone.util.DavUtil;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * A more sophisticated resource representation which exposes dav-specific attributes.
 */
public class WebDavResource {

    /**
     * Used only by parseContentLength, to warn about a length that is not a number.
     */
    private static final Logger LOG = Logger.getLogger(WebDavResource.class.getName());

    /**
     * HREF.
     */
    private final String     href;

    /**
     * Last modification (from resource properties).
     */
    private final Date       lastModified;

    /**
     * Content-Type.
     */
    private final String     contentType;

    /**
     * Content length
     */
    private final Long  contentLength;

    /**
     * Raw string from the first propstat that has a prop, or null; it is not converted to a
     * boolean.
     */
    private final String readOnly;

    private final String visible;

    private final String hasThumbnail;

    /**
     * Responsible constructor.
     *
     * @param resource represented response-part
     * @throws java.net.URISyntaxException declared for invalid resource data
     */
    public WebDavResource(Response resource) 
    throws URISyntaxException 
    {

        href = resource.getHref();
        String creationDate = parseCreationDate(resource);
        DavUtil.parseDate(creationDate);
        String _lastModified = parseLastModified(resource);
        lastModified = DavUtil.parseDate(_lastModified);
        contentType = parseContentType(resource);
        // The primitive -1 from parseContentLength is boxed here, so this field is never null and
        // -1 means that no length was found.
        contentLength = parseContentLength(resource);
        // parsed, but not stored
        parseEtag(resource);
        parseDisplayName(resource);
        parseResourceTypes(resource);
        parseContentLanguage(resource);
        readOnly = parseReadOnly(resource);
        visible = parseVisible(resource);
        hasThumbnail = parseHasThumbnail(resource);
    }


    // ~ Methods ----------------------------------------------------------------------------------

    /**
     * Returns the content language of the resource. (getcontentlanguage)
     */
    private String parseContentLanguage(Response pResource) {

        List<Propstat> stats = pResource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                Resourcetype resourceType = s.getProp().getResourcetype();
                if (resourceType != null && resourceType.getCollection() != null) {
                    return "httpd/unix-directory";
                }

                String contentLang = s.getProp().getGetcontentlanguage();
                if (contentLang != null) {
                    return contentLang;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-empty length that parses. An unparsable value is logged and the scan
     * moves on to the next propstat, so "abc" followed by "512" gives 512, and no usable value
     * gives -1.
     */
    private long parseContentLength(Response resource) {
        List<Propstat> stats = resource.getPropstat();
        if (stats.isEmpty()) {
            return -1;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                String contentLen = s.getProp().getGetcontentlength();
                if (contentLen != null && !"".equals(contentLen)) {
                    try {
                        return Long.parseLong(contentLen);
                    } catch (NumberFormatException e) {
                        LOG.warning(String.format(
                            "Failed to parse content length %s",
                            contentLen));
                    }
                }
            }
        }

        return -1;
    }


    /**
     * Within each propstat the collection marker is checked before getcontenttype, but an earlier
     * propstat with a content type still wins over a later one marked as a collection.
     */
    private String parseContentType(Response resource) {
        List<Propstat> stats = resource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                Resourcetype resourceType = s.getProp().getResourcetype();
                if (resourceType != null && resourceType.getCollection() != null) {
                    return "httpd/unix-directory";
                }

                String contentType = s.getProp().getGetcontenttype();
                if (contentType != null) {
                    return contentType;
                }
            }
        }

        // The default applies only when propstats exist but none supplied a type; an empty list
        // returns null above, so isDirectory is false in that case.
        return "application/octet-stream";
    }


    /**
     * The first non-null creation date across the propstats, or null.
     */
    private String parseCreationDate(Response resource) {
        List<Propstat> stats = resource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                String crDate = s.getProp().getCreationdate();
                if (crDate != null) {
                    return crDate;
                }
            }
        }
        return null;
    }


    private String parseDisplayName(Response resource) {
        List<Propstat> stats = resource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                String display = s.getProp().getDisplayname();
                if (display != null) {
                    return display;
                }
            }
        }
        return null;
    }


    private String parseEtag(Response resource) {
        List<Propstat> stats = resource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                String etag = s.getProp().getGetetag();
                if (etag != null) {
                    return etag;
                }
            }
        }
        return null;
    }


    /**
     * Returns from the first propstat whose prop is non-null, even when its thumbnail value is
     * null, so later propstats are never consulted; parseReadOnly and parseVisible work the same
     * way.
     */
    private String parseHasThumbnail(Response pResource) {
        List<Propstat> stats = pResource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                return s.getProp().getHasthumbnail();
            }
        }
        return null;
    }

    /**
     * The first non-null getlastmodified string, or null when no propstat has one.
     */
    private String parseLastModified(Response pResource) {
        List<Propstat> stats = pResource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                String lastModifiedString = s.getProp().getGetlastmodified();

                if (lastModifiedString != null) {
                    return lastModifiedString;
                }
            }
        }
        return null;
    }

    private String parseReadOnly(Response pResource) {
        List<Propstat> stats = pResource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                return s.getProp().getReadonly();
            }
        }
        return null;
    }

    /**
     * Unlike the other parse methods, this one collects from every propstat, so two propstats
     * marking a collection add "collection" twice. It returns an empty list when none match.
     */
    private List<QName> parseResourceTypes(Response pResource) {
        List<Propstat> stats = pResource.getPropstat();
        if (stats.isEmpty()) {
            return Collections.emptyList();
        }

        List<QName> ret = new ArrayList<QName>();
        for (Propstat s : stats) {
            if (s.getProp() != null) {
                Resourcetype types = s.getProp().getResourcetype();
                if (types != null) {
                    if (types.getCollection() != null) {
                        ret.add(DavUtil.createQName("collection"));
                    }
                    if (types.getPrincipal() != null) {
                        ret.add(DavUtil.createQName("principal"));
                    }
                }
            }
        }
        return ret;
    }

    private String parseVisible(Response pResource) {
        List<Propstat> stats = pResource.getPropstat();
        if (stats.isEmpty()) {
            return null;
        }

        for (Propstat s : stats) {
            if (s.getProp() != null) {
                return s.getProp().getVisible();
            }
        }
        return null;
    }

    /**
     * @return Returns the contentLength.
     */
    public Long getContentLength() {
        // Never null; -1 when the response gave no parsable length.
        return contentLength;
    }


    /**
     * Retrieves the thumbnail-attribute from resource, if set.
     *
     * @return present?
     */
    public String getHasThumbnail() {
        return hasThumbnail;
    }

    /**
     * Gets href (name).
     *
     * @return Returns the href.
     */
    public String getHref() {
        return href;
    }


    /**
     * Retrieves the resource's last modification date.
     *
     * @return Returns the lastModified.
     */
    public Date getLastModified() {
        return lastModified;
    }


    /**
     * @return Returns the readOnly.
     */
    public String getReadOnly() {
        return readOnly;
    }


    /**
     * @return Returns the visible.
     */
    public String getVisible2() {
        // Raw visible value taken from the first propstat with a prop, or null.
        return visible;
    }

    /**
     * Whether the resource is a collection or not.
     *
     * @return Returns the isDir.
     */
    public boolean isDirectory() {
        // True when a collection resourcetype was found, and also when the server reported this
        // exact content type.
        return "httpd/unix-directory".equals(contentType);
    }

    @Override
    public String toString() {
        // Only the href is printed, not the parsed properties.
        return href;
    }

}
