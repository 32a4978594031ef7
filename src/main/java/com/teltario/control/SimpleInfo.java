/*
 * Holds one text-valued information item. parseSupportFeatures reads the name, group and group
 * sub-item from a comma-separated record, and setValue stores the text. getInfoNameById gives a
 * display name for a basic or advanced information type code and id.
 */
package com.teltario.control;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public class SimpleInfo {
    private static String TAG="TUF_SimpleInfo";

    /**
     * Starts as an empty string rather than null, so getValue returns "" until setValue is called.
     * setValue itself accepts null.
     */
    private String mValue="";
    private String mName=null;
    private String mGroup=null;
    private String mGroupSubItem=null;

    public static SimpleInfo parseSupportFeatures( String dataRaw )
    {
        SimpleInfo retSimpleInfo=null;

        try
        {
            // Null or empty input returns null. Only the first three fields are read, and split
            // drops trailing empty fields, so "Model,," leaves both group and sub-item null.
            if(dataRaw!=null && !dataRaw.equals(""))
            {
                String[] arrData=dataRaw.split(",");
                if(arrData!=null)
                {
                    retSimpleInfo=new SimpleInfo();
                    if(0<arrData.length) retSimpleInfo.mName=arrData[0];
                    if(1<arrData.length) retSimpleInfo.mGroup=arrData[1];
                    if(2<arrData.length) retSimpleInfo.mGroupSubItem=arrData[2];
                }
            }
        }
        catch( Exception ex )
        {
            Log.e(TAG,"[parseData] "+ex.toString());
            retSimpleInfo=null;
        }

        return retSimpleInfo;
    }

    /**
     * The parameters are primitive bytes, so Define's Byte codes unbox and are compared by value.
     * Ids 0x01 to 0x05 are mapped for the basic type and 0x01 to 0x02 for the advanced type. Any
     * other pair logs and returns null.
     */
    @Nullable
    public static String getInfoNameById( @NonNull byte type, @NonNull byte id )
    {
        String retString=null;

        if(Define.TYPE_INFORMATION_BASIC==type)
        {
            if(0x01==id)
            {
                retString="Model Name";
            }
            else if(0x02==id)
            {
                retString="BIOS Version";
            }
            else if(0x03==id)
            {
                retString="Product No.";
            }
            else if(0x04==id)
            {
                retString="Operating Time";
            }
            else if(0x05==id)
            {
                retString="MB Manufactory Time";
            }
        }
        else if(Define.TYPE_INFORMATION_ADVANCE==type)
        {
            if(0x01==id)
            {
                retString="CPU INFO";
            }
            else if(0x02==id)
            {
                retString="DRAM INFO";
            }
        }

        if(retString==null) Log.e(TAG,"[getInfoNameById] Not mapped id.");

        return retString;
    }

    public void setValue( String value )
    {
        mValue=value;
    }

    public String getValue()
    {
        return mValue;
    }

    public String getName()
    {
        return mName;
    }

    public String getGroup()
    {
        return mGroup;
    }

    public String getGroupSubItem()
    {
        return mGroupSubItem;
    }

}
