package oracle.hadoop.ctoh;

/**
 * Version, release and banner strings of the tool.
 */
public final class Ctoh
{
  private Ctoh()
  {
  }

  /**
   * Provide version information
   */
  public static final String CTOH_VERSION_NUM = "5.1.2";

  private static final String CTOH_RELEASE = "Production";

  /**
   * Copyright fields
   */
  private static final String ORACLE_COPYRIGHT =
    "Copyright (c) 2016, 2021, Example Corp and/or its affiliates. All rights reserved.";

  private static final String CTOH_BANNER =
    "The Copy to Hadoop feature of Oracle Big Data SQL " + CTOH_VERSION_NUM +
    " - " + CTOH_RELEASE;

  private static final String LINE_SEP = "\n";

  private static final String XML_COMMENT_START = "<!--";

  private static final String XML_COMMENT_END = "-->";

  /**
   * Reassigned by getBanner and getXMLCommentBanner on every call, and holds only the last banner
   * built. Callers use the returned String.
   */
  private static StringBuilder s_banner = null;

  /**
   * Return the version number
   */
  static String getCtohVersion()
  {
    return CTOH_VERSION_NUM;
  }

  /**
   * Return the release string
   */
  static String getCtohRelease()
  {
    return CTOH_RELEASE;
  }

  static String getBannerHeader()
  {
    return CTOH_BANNER;
  }

  static String getCopyright()
  {
    return ORACLE_COPYRIGHT;
  }

  /**
   * Get the Oracle Big Data SQL banner for use in comments, help messages, etc.
   *
   * @param linePrefix string defaults to null.  Line prefixes can be any string.
   * Common prefixes include "# ", "// ", "", etc.
   * @return banner string
   */
  static synchronized String getBanner(String linePrefix)
  {
    // If linePrefix null, replace it with an empty string
    String prefix = (linePrefix == null) ? "" : linePrefix;

    String bannerHeader = getBannerHeader();
    String copyright = getCopyright();

    // Sized for exactly four prefixes and four separators, matching the appends below.
    int strbSize = prefix.length() * 4 +
                   bannerHeader.length() + copyright.length() +
                   LINE_SEP.length() * 4;
    s_banner = new StringBuilder(strbSize);

    s_banner.append(prefix).append(bannerHeader);
    s_banner.append(LINE_SEP).append(prefix).append(LINE_SEP);
    s_banner.append(prefix).append(copyright);
    s_banner.append(LINE_SEP).append(prefix).append(LINE_SEP);
    return s_banner.toString();
  }

  static synchronized String getXMLCommentBanner()
  {
    int strbSize = XML_COMMENT_START.length() + LINE_SEP.length() * 6 +
                   CTOH_BANNER.length() + ORACLE_COPYRIGHT.length() +
                   XML_COMMENT_END.length();
    s_banner = new StringBuilder(strbSize);

    s_banner.append(XML_COMMENT_START).append(LINE_SEP);
    s_banner.append(CTOH_BANNER).append(LINE_SEP).append(LINE_SEP);
    s_banner.append(ORACLE_COPYRIGHT);
    s_banner.append(LINE_SEP).append(LINE_SEP);
    s_banner.append(XML_COMMENT_END).append(LINE_SEP);
    return s_banner.toString();
  }

}
