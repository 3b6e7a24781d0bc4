package com.evnenex.util;

/**
 *
 * <h3 align="center"> Logger 설명</h3>
 * <p>
 * 로깅을 담당하는 유틸 클래스.
 * </p>
 * <ol>
 *
 * <li>0x00 : 디버그
 * <li>0x01 : 정보
 * <li>0x03 : 에러
 * <li>0x04 : OFF
 * </ol>
 *
 */
public final class Logger
{
    /* 일급변수들 */
    public static int DEBUG_LEVEL = 0x00;
    public static int INFO_LEVEL = 0x01;
    public static int ERROR_LEVEL = 0x03;
    public static int LEVEL_OFF = 0x04;

    /* 멤버변수 */
    private static int minLevel = LEVEL_OFF;
    /**
     * Shared instance handed out whenever debug output is below minLevel, so disabled logging
     * allocates nothing per class.
     */
    private static Logger SILENT_LOGGER = new Logger("");
    private String tag = null;

    private Logger(String tag)
    {
        this.tag = tag;
    }

    public static Logger forClass(Class clazz)
    {
        // minLevel starts at LEVEL_OFF (4), above DEBUG_LEVEL (0), so with that setting every
        // caller gets SILENT_LOGGER.
        if (Logger.DEBUG_LEVEL < minLevel)
        {
            return SILENT_LOGGER;
        }

        // Strips the package prefix one segment at a time; "com.evnenex.util.Logger" becomes the
        // tag "Logger".
        String name = clazz.getName();

        while (true)
        {
            int position = name.indexOf(".");

            if (position != -1)
            {
                name = name.substring(position + 1);
            }

            if (position == -1)
            {
                return new Logger(name);
            }
        }
    }

    public static Logger forTag(String tag)
    {
        if (Logger.DEBUG_LEVEL < minLevel)
        {
            return SILENT_LOGGER;
        }
        else
        {
            return new Logger(tag);
        }
    }

    private static String passThrough(String msg)
    {
        return msg;
    }

    public final void debug(String msg)
    {
        // 디버그 레벨과 최소 로그레벨을 비교한다.
        // 메시지 없으면 나감.
        if (Logger.DEBUG_LEVEL < minLevel || msg == null)
        {
            return;
        }
        else
        {
            // Messages longer than 1000 characters keep only their first 1000.
            if (msg.length() > 1000)
            {
                msg = msg.substring(0, 1000);
            }

            String str = passThrough(msg);

            // The tag is printed without a newline so it prefixes the level line; a null tag
            // leaves the line starting with " - ".
            if (tag != null)
            {
                System.out.print(tag);
            }

            System.out.println(" - " + "DEBUG" + ": " + str);
        }
    }

    public final void info(String msg)
    {
        // 디버그 레벨과 최소 로그레벨을 비교한다.
        // 메시지 없으면 나감.
        if (Logger.INFO_LEVEL < minLevel || msg == null)
        {
            return;
        }
        else
        {
            if (msg.length() > 1000)
            {
                msg = msg.substring(0, 1000);
            }

            String str = passThrough(msg);

            if (tag != null)
            {
                System.out.print(tag);
            }

            System.out.println(" - " + "INFO" + ":  " + str);
        }
    }

    public final void error(String msg)
    {
        // 디버그 레벨과 최소 로그레벨을 비교한다.
        // 메시지 없으면 나감.
        if (Logger.ERROR_LEVEL < minLevel || msg == null)
        {
            // Error output appears only while minLevel is at most ERROR_LEVEL (3).
            return;
        }
        else
        {
            if (msg.length() > 1000)
            {
                msg = msg.substring(0, 1000);
            }

            String str = passThrough(msg);

            if (tag != null)
            {
                System.out.print(tag);
            }

            System.out.println(" - " + "ERROR" + ": " + str);
        }
    }
}
