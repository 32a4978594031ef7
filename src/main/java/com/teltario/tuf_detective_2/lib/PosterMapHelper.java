/*
 * Builds two integer-keyed tables of localized strings read from the app's resources, and lets
 * callers look up a display string by number. One table covers numbered entries 1 to 22, such as
 * the test_cmos, bootmenu and ec3_code strings. The other covers entries 1 to 16 and 32 to 46,
 * such as standby, locked, flashback and bios_fail. SetupPosterMap must run on an instance that
 * has a context before either lookup returns text. Before that, GetString and GetMessage return an
 * empty string. getInstance hands out one shared instance.
 */
package com.teltario.tuf_detective_2.lib;

import android.content.Context;

import com.teltario.tuf_detective_2.R;

import java.util.HashMap;

public class PosterMapHelper
{

    Context m_Context;
    private HashMap<Integer, String> mStringMap = null;
    private HashMap<Integer, String> mMsgMap  = null;
    private String dbcd2_version ="V05";

    /**
     * Leaves m_Context null, so calling SetupPosterMap on an instance built this way throws
     * NullPointerException at the first getResources call.
     */
    public PosterMapHelper() {

    }

    public PosterMapHelper(Context context)
    {
        m_Context = context;
    }

    /**
     * The shared instance keeps the context of the first call.
     */
    public static synchronized PosterMapHelper getInstance(Context context)
    {
        if (mInstance == null)
            mInstance = new PosterMapHelper(context);
        return mInstance;
    }

    /**
     * Null until the first getInstance call. Because it is public, code can also read or replace
     * it directly without going through the synchronized getter.
     */
    public static PosterMapHelper mInstance;

    /**
     * Each call builds fresh maps rather than merging into the old ones. The strings are resolved
     * in the context's configuration at that moment, so a later locale change only shows after
     * this runs again.
     */
    public void SetupPosterMap()
    {
        mStringMap = new HashMap<Integer, String>();
        mStringMap.clear();

        // Entries are keyed 1 to 22 with no gaps. The value is whatever the named resource holds
        // when this runs.
        mStringMap.put(1, m_Context.getResources().getString(R.string.test_cmos));
        mStringMap.put(2, m_Context.getResources().getString(R.string.check_cpu));
        mStringMap.put(3, m_Context.getResources().getString(R.string.test_nvram));
        mStringMap.put(4, m_Context.getResources().getString(R.string.load_vga_bios));
        mStringMap.put(5, m_Context.getResources().getString(R.string.initial_usb));
        mStringMap.put(6, m_Context.getResources().getString(R.string.detect_memory));
        mStringMap.put(7, m_Context.getResources().getString(R.string.memory_test));
        mStringMap.put(8, m_Context.getResources().getString(R.string.count_memory));
        mStringMap.put(9, m_Context.getResources().getString(R.string.detect_hdd));
        mStringMap.put(10, m_Context.getResources().getString(R.string.asus_ezflash_2));
        mStringMap.put(11, m_Context.getResources().getString(R.string.initial_rom));
        mStringMap.put(12, m_Context.getResources().getString(R.string.message_display));
        mStringMap.put(13, m_Context.getResources().getString(R.string.bios_setup));
        mStringMap.put(14, m_Context.getResources().getString(R.string.bootmenu));

        mStringMap.put(15, m_Context.getResources().getString(R.string.post_error));
        mStringMap.put(16, m_Context.getResources().getString(R.string.cmos_error));
        mStringMap.put(17, m_Context.getResources().getString(R.string.iROG_code));
        mStringMap.put(18, m_Context.getResources().getString(R.string.iROG_code_1));
        mStringMap.put(19, m_Context.getResources().getString(R.string.iROG_code_2));
        mStringMap.put(20, m_Context.getResources().getString(R.string.ec1_code));
        mStringMap.put(21, m_Context.getResources().getString(R.string.ec2_code));
        mStringMap.put(22, m_Context.getResources().getString(R.string.ec3_code));

        // Keys 17 to 31 are never put here, so the message table has two separate ranges: 1 to 16
        // and 32 to 46.
        mMsgMap = new HashMap<Integer, String>();
        mMsgMap.clear();

        mMsgMap.put(1, m_Context.getResources().getString(R.string.standby));
        mMsgMap.put(2, m_Context.getResources().getString(R.string.sleep_s1));
        mMsgMap.put(3, m_Context.getResources().getString(R.string.sleep_s3));
        mMsgMap.put(4, m_Context.getResources().getString(R.string.sleep_s4));
        mMsgMap.put(5, m_Context.getResources().getString(R.string.sleep_s5));
        mMsgMap.put(6, m_Context.getResources().getString(R.string.resume_s1));
        mMsgMap.put(7, m_Context.getResources().getString(R.string.resume_s3));
        mMsgMap.put(8, m_Context.getResources().getString(R.string.system_off));
        mMsgMap.put(9, m_Context.getResources().getString(R.string.boot));
        mMsgMap.put(10, m_Context.getResources().getString(R.string.enter_os));

        mMsgMap.put(11, m_Context.getResources().getString(R.string.cpu));
        mMsgMap.put(12, m_Context.getResources().getString(R.string.auto_mode));
        mMsgMap.put(13, m_Context.getResources().getString(R.string.performance_mode));
        mMsgMap.put(14, m_Context.getResources().getString(R.string.saving_mode));
        mMsgMap.put(15, m_Context.getResources().getString(R.string.locked));
        mMsgMap.put(16, m_Context.getResources().getString(R.string.unlocked));

        mMsgMap.put(32, m_Context.getResources().getString(R.string.tuning));
        mMsgMap.put(33, m_Context.getResources().getString(R.string.mem_fail));
        mMsgMap.put(34, m_Context.getResources().getString(R.string.mem_forbidden));
        mMsgMap.put(35, m_Context.getResources().getString(R.string.apply_file_setting));
        mMsgMap.put(36, m_Context.getResources().getString(R.string.previous_setting));
        mMsgMap.put(37, m_Context.getResources().getString(R.string.button_forbidden));
        mMsgMap.put(38, m_Context.getResources().getString(R.string.flashback));
        mMsgMap.put(39, m_Context.getResources().getString(R.string.usb));
        mMsgMap.put(40, m_Context.getResources().getString(R.string.copy1_2));
        mMsgMap.put(41, m_Context.getResources().getString(R.string.copy2_1));
        mMsgMap.put(42, m_Context.getResources().getString(R.string.copy_fail));
        mMsgMap.put(43, m_Context.getResources().getString(R.string.update_bios));
        mMsgMap.put(44, m_Context.getResources().getString(R.string.update_key));
        mMsgMap.put(45, m_Context.getResources().getString(R.string.finished));
        mMsgMap.put(46, m_Context.getResources().getString(R.string.bios_fail));
    }

    /**
     * Returns "" only while SetupPosterMap has not run. After setup, a number outside 1 to 22,
     * such as 0 or 23, gives null because HashMap.get returns null for an absent key.
     */
    public String GetString(int POST_Code)
    {
        String POST = "";
        if (mStringMap!=null) {
            POST = mStringMap.get(POST_Code);
        }
        return POST;
    }

    /**
     * Same rule as GetString. After setup, GetMessage(20) returns null because keys 17 to 31 are
     * not in the table, and GetMessage(33) returns the mem_fail string.
     */
    public String GetMessage(int Message)
    {
        String Msg = "";
        if (mMsgMap!=null) {
            Msg = mMsgMap.get(Message);
        }
        return Msg;
    }
}
