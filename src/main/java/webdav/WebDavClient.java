package webdav;

import com.telralix.utilsone.gson.YandexDisk;

import core.modules.webdav.exception.WebDavException;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Basic WebdavClient-API.
 */
public interface WebDavClient {

  /**
   * Opens an inputstream to read the contents of a resource.
   *
   * @param resourceURL the URl to access
   * @return The InputStream (to read).
   * @throws WebDavException In case of problems
   */
  InputStream openStream(String resourceURL) 
  throws WebDavException;

  /**
   * Copy a resource from source to dest
   *
   * @param source the source URL
   * @param dest the destination URL
   * @param overwrite whether an existing destination may be overwritten
   * @throws WebDavException In case of errors
   */
  void copy(String source, String dest, boolean overwrite)
  throws WebDavException;

  /**
   * Gets the homepath of the account.
   *
   * @return the home path
   * @throws WebDavException In case of errors
   */
  String getHomePath() 
  throws WebDavException;

  /**
   * Move a resource from source to dest
   *
   * @param source the source URL
   * @param dest the destination URL
   * @param overwrite whether an existing destination may be overwritten
   * @throws WebDavException In case of errors
   */
  void move(String source, String dest, boolean overwrite)
  throws WebDavException;

  /**
   * Returns a list of web dav resources below the given URL.
   *
   * @param srcURL    the source URL to get dir entries from
   * @param depth the depth to list entries
   * @return the list of entries
   * @throws WebDavException In case of problems while accessing webdav.
   */
  List<WebDavResource> listDirectory(String srcURL, int depth) 
  throws WebDavException;

  /**
   * Returns a list of web dav resources below the given URL.
   *
   * @param srcURL    the source URL to get dir entries from
   * @param depth     the depth to list entries
   * @return the list of entries
   * @throws WebDavException In case of problems while accessing webdav.
   */
  List<WebDavResource> listChildren(String srcURL, int depth) 
  throws WebDavException;

  /**
   * Returns a list of web dav resources filtered by the condition.
   *
   * @param pSource   the source URL to get dir entries from
   * @param depth     the depth to list entries
   * @param condition the condition
   * @return the list of entries
   * @throws WebDavException In case of problems while accessing webdav.
   */
  List<WebDavResource> listFiltered(String pSource, int depth, boolean condition) 
  throws WebDavException;


  /**
   * Deletes a WebDavResource at the given url.
   *
   * @param srcURL the URL of the resource to delete.
   * @throws WebDavException In case of problems during deletion.
   */
  void deleteResource(String srcURL) 
  throws WebDavException;

  /**
   * Creates a new folder under the given url.
   *
   * @param srcURL the URL where the folder will be created at.
   * @throws WebDavException In case of problems during creation.
   */
  void createFolder(String srcURL) 
  throws WebDavException;

  /**
   * Enables/disables verbose logging.
   *
   * @param verbose whether verbose logging is enabled
   */
  void setVerbose(boolean verbose);

  /**
   * Gets the disk information of the account.
   *
   * @return the disk information
   * @throws WebDavException In case of errors
   */
  YandexDisk getDiskInfo()
  throws WebDavException;
  
  /**
   * Downloads a resource with the supplied headers values
   * @param url the URL to download
   * @param httpHeaders the request headers
   * @return the InputStream (to read)
   * @throws WebDavException In case of errors
   */
  InputStream downloadWithHeaders(String url, Map<String,String> httpHeaders)
  throws WebDavException;  

  /**
   * Uploads the content of the stream to the given URL
   * @param url the target URL
   * @param inputStream the content to upload
   * @param filename the file name
   * @param append the append flag
   * @param lastModified the last modification time
   * @throws WebDavException In case of errors
   */
  void upload(String url, InputStream inputStream, String filename, boolean append, long lastModified)
  throws WebDavException;
}
