/*
 * Pairs a project name with its URL, ordered by case-sensitive comparison of project names, which
 * throws if either name is null.
 */
package com.velvatra.ezfiles.oss;

public class OssLicense implements Comparable<OssLicense> {
    public String project;
    public String url;

    public OssLicense(String project2, String url2) {
        this.project = project2;
        this.url = url2;
    }

    @Override
    public int compareTo(OssLicense another) {
        return this.project.compareTo(another.project);
    }
}
