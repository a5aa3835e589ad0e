/*
 * Serves fixed build metadata through the ReleaseInfo getters, each returning its own private
 * static field. main shows the same data either through showInfo or as text, depending on the
 * command-line flag.
 */
package com.lanbelor.releaseinfo.susiinfinispancache;

import com.lanbelor.releaseinfo.ReleaseInfo;

import java.util.Date;

/**
 * <b>AppReleaseInfo</b><br>
 * ReleaseInfo class, check more at the {@link ReleaseInfo}.
 */
public class AppReleaseInfo extends ReleaseInfo {  
  /**
   * getBuildDate hands out this same mutable Date instance on every call, so a caller that changes
   * it changes it for all callers.
   */
  private static Date   buildDate      = new Date( 1742213601170L );
  @Override
  public Date getBuildDate() { return buildDate; }

  private static String project        = "SusiInfinispanCache";
  @Override
  public String getProject() { return project; }

  private static String buildTimeStamp = "2025-03-17T11:51:09Z";
  @Override
  public String getBuildTimeStamp() { return buildTimeStamp; }

  private static String copyright      = "Example Vendor GmbH.";
  @Override
  public String getCopyright() { return copyright; }

  private static String mail           = "office@vendor.example";
  @Override
  public String getMail() { return mail; }

  private static String version        = "TRUNK-SNAPSHOT";
  @Override
  public String getVersion() { return version; }

  private static String company        = "Example Vendor GmbH.";
  @Override
  public String getCompany() { return company; }

  private static String buildHost      = "build-host.example 203.0.113.10";
  @Override
  public String getBuildHost() { return buildHost; }

  private static String buildNumber    = "3128";
  @Override
  public String getBuildNumber() { return buildNumber; }

  private static String home           = "http://www.vendor.example";
  @Override
  public String getHome() { return home; }
  
  /**
   * Only an exact, case-sensitive "-t" as the first argument selects showText; no arguments or any
   * other first argument selects showInfo, and any later arguments are ignored.
   */
  public static void main(String[] args) throws Exception {
    if ((args.length == 0) || (!args[0].equals("-t"))) {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showInfo();
    }else {
      JReleaseInfoViewer view = new JReleaseInfoViewer(AppReleaseInfo.class);
      view.showText();
    }
  }
}
