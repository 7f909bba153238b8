package com.renranor.ggbox.content.models;

/**
 * Replacement for the Box SDK's folder model (the SDK is not served).
 */
public class BoxFolder extends BoxItem {
}
