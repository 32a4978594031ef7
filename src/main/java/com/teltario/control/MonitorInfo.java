/*
 * Describes one monitored reading. parseSupportFeatures builds an instance from a comma-separated
 * feature record, setValue stores a raw reading, and getValue scales it by the record's decimal
 * fraction. Static tables, filled on demand by initializeIdNameMap, map a voltage, temperature or
 * fan type code plus a one-byte id to a display name through getNameById. Float.MIN_VALUE marks an
 * unset reading; it is the smallest positive float, not the most negative one.
 */
package com.teltario.control;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MonitorInfo {
    private static String TAG="TUF_MonitorInfo";

    /**
     * Shared by all instances and built the first time getNameById finds any of them null.
     */
    private static Map<Byte,String> mVoltageIdNameMap=null;
    private static Map<Byte,String> mTemperatureIdNameMap=null;
    private static Map<Byte,String> mFanIdNameMap=null;

    /**
     * Sentinel meaning no reading yet. getValue returns it unchanged instead of dividing it.
     */
    private float mValue=Float.MIN_VALUE;
    private String mName=null;
    private String mGroup=null;
    private boolean mNeedAskEc=false;
    /**
     * Divisor used by getValue. A value below 1 makes getValue return the raw reading unscaled.
     */
    private int mDecimalFraction=1;
    private float mMinLimit=Float.MIN_VALUE;
    private float mMaxLimit=Float.MAX_VALUE;
    private String mGroupSubItem=null;
    private boolean mMore=false;

    public static MonitorInfo parseSupportFeatures( String dataRaw )
    {
        MonitorInfo retMonitorInfo=null;

        try
        {
            // Null or empty input returns null. Any other string splits into at least one field.
            // split drops trailing empty fields, so missing trailing fields keep their defaults.
            // Example: "CPU,Voltage,1,,,,,100,0,2" gives name CPU, group Voltage, needAskEc true,
            // fraction 100, limits 0 and 2, and a null sub-item.
            if(dataRaw!=null && !dataRaw.equals(""))
            {
                String[] arrData=dataRaw.split(",");
                if(arrData!=null)
                {
                    retMonitorInfo=new MonitorInfo();
                    if(0<arrData.length) retMonitorInfo.mName=arrData[0];
                    if(1<arrData.length) retMonitorInfo.mGroup=arrData[1];
                    if(2<arrData.length) retMonitorInfo.mNeedAskEc=arrData[2].equals("1");
                    // Fields 3 to 6, 11 and 12 are never read.
                    if(10<arrData.length) retMonitorInfo.mGroupSubItem=arrData[10];
                    if(13<arrData.length) retMonitorInfo.mMore=arrData[13].equals("1");
                    // An empty numeric field keeps its default. A non-numeric one throws
                    // NumberFormatException, which is caught below, so the whole record parses to
                    // null rather than giving a partly filled object.
                    if(7<arrData.length && arrData[7]!=null && 0<arrData[7].length()) retMonitorInfo.mDecimalFraction=Integer.valueOf(arrData[7]);
                    if(8<arrData.length && arrData[8]!=null && 0<arrData[8].length()) retMonitorInfo.mMinLimit=Float.valueOf(arrData[8]);
                    if(9<arrData.length && arrData[9]!=null && 0<arrData[9].length()) retMonitorInfo.mMaxLimit=Float.valueOf(arrData[9]);
                }
            }
        }
        catch( Exception ex )
        {
            Log.e(TAG,"[parseData] "+ex.toString());
            retMonitorInfo=null;
        }

        return retMonitorInfo;
    }

    @Nullable
    public static String getNameById( @NonNull Byte type, @NonNull Byte id )
    {
        String retName=null;

        try
        {
            String tmpName=null;

            // A missing table triggers initializeIdNameMap, which rebuilds only the tables that
            // are still null.
            if(mVoltageIdNameMap==null || mTemperatureIdNameMap==null || mFanIdNameMap==null) initializeIdNameMap();

            // Stays null for any type other than the three monitor codes, which logs and returns
            // null. The type test is == between Byte objects and depends on both being the cached
            // boxed instances.
            Map<Byte,String> idName=null;
            if(type==null || id==null)
            {
                Log.e(TAG,"[getNameById] null arguments.");
            }
            else
            {
                // 對應的資料表
                if(Define.TYPE_MONITOR_VOLTAGE==type)
                    idName=mVoltageIdNameMap;
                else if(Define.TYPE_MONITOR_TEMPERATURE==type)
                    idName=mTemperatureIdNameMap;
                else if(Define.TYPE_MONITOR_FAN==type)
                    idName=mFanIdNameMap;

                // 取得名稱
                if(idName==null)
                    Log.e(TAG,"[getNameById] Not supported type.");
                else
                {
                    // The id is looked up by Byte equality. An id outside the table, such as 0x0A
                    // in the voltage table, which jumps from 0x09 to 0x10, logs both bytes in hex
                    // and returns null.
                    tmpName=idName.get(id);
                    if(tmpName==null)
                        Log.e(TAG,"[getNameById] Null name ("+String.format("%02X",type)+", "+String.format("%02X",id)+").");
                    else
                        retName=tmpName;
                }
            }
        }
        catch( Exception ex )
        {
            Log.e(TAG,"[getNameById] "+ex.toString());
            retName=null;
        }

        return retName;
    }

    /**
     * Widened to float, so raw ints larger than 2^24 in magnitude lose precision.
     */
    public void setValue( int value )
    {
        mValue=value;
    }

    public void setValue( float value )
    {
        mValue=value;
    }

    public float getValue()
    {
        float retValue=Float.MIN_VALUE;

        try
        {
            if(Float.MIN_VALUE != mValue)
            {
                // Example: a raw 1234 with fraction 100 returns about 12.34, while a fraction of 0
                // or below returns 1234 as is. Because the int is cast to float, the division is
                // done in floating point.
                retValue=(mDecimalFraction<1)?mValue:(mValue/mDecimalFraction);
            }
        }
        catch( Exception ex )
        {
            Log.e(TAG,"[getValue] "+ex.toString());
        }

        return retValue;
    }

    public String getName()
    {
        return mName;
    }

    public String getGroup()
    {
        return mGroup;
    }

    public boolean getNeedAskEc()
    {
        return mNeedAskEc;
    }

    public int getDecimalFraction()
    {
        return mDecimalFraction;
    }

    public float getMinLimit()
    {
        return mMinLimit;
    }

    public float getMaxLimit()
    {
        return mMaxLimit;
    }

    public String getGroupSubItem()
    {
        return mGroupSubItem;
    }

    public boolean getMore()
    {
        return mMore;
    }

    /**
     * Fills each table only while it is null, so repeated calls leave existing tables alone. Ids
     * come in blocks starting at 0x00, 0x10 and 0x20, with gaps between the blocks.
     */
    protected static void initializeIdNameMap()
    {
        if(mVoltageIdNameMap==null)
        {
            mVoltageIdNameMap=new HashMap<Byte, String>();
            mVoltageIdNameMap.put((byte)0x00,"CPU Input");
            mVoltageIdNameMap.put((byte)0x01,"+12V");
            mVoltageIdNameMap.put((byte)0x02,"+5V");
            mVoltageIdNameMap.put((byte)0x03,"+3.3V");
            mVoltageIdNameMap.put((byte)0x04,"PCH Core");
            mVoltageIdNameMap.put((byte)0x05,"+VCCPLL_OC");
            mVoltageIdNameMap.put((byte)0x06,"+VDDQ_CD");
            mVoltageIdNameMap.put((byte)0x07,"+VDDQ_AB");
            mVoltageIdNameMap.put((byte)0x08,"CPU System Agent");
            mVoltageIdNameMap.put((byte)0x09,"CPU VCCIO");

            mVoltageIdNameMap.put((byte)0x10,"PCH I/O");
            mVoltageIdNameMap.put((byte)0x11,"DRAM AB");
            mVoltageIdNameMap.put((byte)0x12,"DRAM CD");
            mVoltageIdNameMap.put((byte)0x13,"VCCIO_PCH");
            mVoltageIdNameMap.put((byte)0x14,"VCCIO CPU");
            mVoltageIdNameMap.put((byte)0x15,"PCH Core");
        }

        if(mTemperatureIdNameMap==null)
        {
            mTemperatureIdNameMap=new HashMap<Byte, String>();
            mTemperatureIdNameMap.put((byte)0x00,"CPU");
            mTemperatureIdNameMap.put((byte)0x01,"MB");
            mTemperatureIdNameMap.put((byte)0x02,"PCH");
            mTemperatureIdNameMap.put((byte)0x03,"VRM");
            mTemperatureIdNameMap.put((byte)0x04,"T_SENSOR1");

            mTemperatureIdNameMap.put((byte)0x10,"VCORE(TOP)");
            mTemperatureIdNameMap.put((byte)0x11,"VCORE(BOT)");
            mTemperatureIdNameMap.put((byte)0x12,"DRAM-1");
            mTemperatureIdNameMap.put((byte)0x13,"DRAM-2");
            mTemperatureIdNameMap.put((byte)0x14,"PCIE-1");
            mTemperatureIdNameMap.put((byte)0x15,"PCIE-2");
            mTemperatureIdNameMap.put((byte)0x16,"TUF ICe");
            mTemperatureIdNameMap.put((byte)0x17,"TS_J1");
            mTemperatureIdNameMap.put((byte)0x18,"TS_J2");
            mTemperatureIdNameMap.put((byte)0x19,"TS_J3");
            mTemperatureIdNameMap.put((byte)0x1A,"N/A");

            mTemperatureIdNameMap.put((byte)0x20,"EXT Sensor 1");
            mTemperatureIdNameMap.put((byte)0x21,"EXT Sensor 2");
            mTemperatureIdNameMap.put((byte)0x22,"EXT Sensor 3");
        }

        if(mFanIdNameMap==null)
        {
            mFanIdNameMap=new HashMap<Byte, String>();
            mFanIdNameMap.put((byte)0x00,"CPU FAN");
            mFanIdNameMap.put((byte)0x01,"CPU OPT FAN");

            mFanIdNameMap.put((byte)0x10,"CHA FAN1");
            mFanIdNameMap.put((byte)0x11,"CHA FAN2");
            mFanIdNameMap.put((byte)0x12,"CHA FAN3");
            mFanIdNameMap.put((byte)0x13,"W_PUMP+");
            mFanIdNameMap.put((byte)0x14,"H_AMP_FAN");

            mFanIdNameMap.put((byte)0x20,"CHA FAN4");
            mFanIdNameMap.put((byte)0x21,"CHA FAN5");
            mFanIdNameMap.put((byte)0x22,"ASST FAN");
            mFanIdNameMap.put((byte)0x23,"PCH FAN");
        }
    }

}
