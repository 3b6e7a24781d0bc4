package com.evnenex.util;

import java.util.Vector;

/**
 * <h3 align="center"> BufferedLogger 설명</h3>
 * <p>
 * 일종의 큐를 가진다. 로그 메시지가 들어오면 버퍼에 저장한다.
 * 디버깅 때 사용한다.
 * 메시지가 들어오면 버퍼에 저장하고, 
 * 사용자가 요청하면 버퍼에 있는 메시지를 반환한다.
 * </p>
 */
public final class BufferedLogger
{
    /* 일급변수들 */
    public static int DEBUG_LEVEL = 0x00;
    public static int INFO_LEVEL = 0x01;
    public static int LEVEL_OFF = 0x04;

    /* 멤버변수 */
    public static int outputMode = 0x00;
    /**
     * Starts at LEVEL_OFF (4), so with that setting debug and info both return at once.
     */
    private static int minLevel = LEVEL_OFF;
    private static Vector buffer = new Vector();
    private static BufferedLogger SILENT_LOGGER = new BufferedLogger("");

    /**
     * The tag is not stored; debug and info are static, so every instance behaves the same.
     */
    private BufferedLogger(String tag)
    {

    }

    /**
     * Return a BufferedLogger instance for the class.
     */
    public static BufferedLogger forClass(Class clazz)
    {
        if (BufferedLogger.DEBUG_LEVEL < minLevel)
        {
            return SILENT_LOGGER;
        }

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
                return new BufferedLogger(name);
            }
        }
    }

    /**
     * Return Internal Log Vector
     */
    public static Vector getBuffer()
    {
        // Returns the live buffer, so callers read and clear it directly; nothing in this class
        // removes entries.
        return buffer;
    }

    /**
     * 디버그용
     * Level 0
     *
     *  @param msg Display the message.
     */
    public static void debug(String msg)
    {
        // 디버그 레벨과 최소 로그레벨을 비교한다.
        // 메시지 없으면 나감.
        if (BufferedLogger.DEBUG_LEVEL < minLevel || msg == null)
        {
            return;
        }
        else
        {
            // Mode 0 queues the message, mode 1 prints it, and any other mode drops it. Messages
            // are not truncated.
            switch (outputMode)
            {
            // 버퍼에 저장
            case 0:
                buffer.addElement(msg);

                break;

            // stdout 출력
            case 1:
                System.out.println(" - " + "Debug" + ":  " + msg);

                break;

            default:
                break;
            }
        }
    }

    /**
     * 정보용
     * Level 1
     *
     *  @param msg Display the message.
     */
    public static void info(String msg)
    {
        // 디버그 레벨과 최소 로그레벨을 비교한다.
        // 메시지 없으면 나감.
        if (BufferedLogger.INFO_LEVEL < minLevel || msg == null)
        {
            return;
        }
        else
        {
            switch (outputMode)
            {
            // 버퍼에 저장
            case 0:
                buffer.addElement(msg);

                break;

            // stdout 출력
            case 1:
                System.out.println(" - " + "Debug" + ":  " + msg);

                break;

            default:
                break;
            }
        }
    }
}
