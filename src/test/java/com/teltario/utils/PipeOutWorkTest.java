/*
 * Checks the request bytes: type, group, sub-item, four zero bytes, size, then the value parsed as
 * hex; PIPE_OUT_READ gives type 0x01 and typeRW 0 gives 0x02.
 */
package com.teltario.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PipeOutWorkTest {

    @Test
    public void requestFormHoldsTypeGroupItemPaddingSizeAndValue() {
        PipeOutWork work = new PipeOutWork();
        work.setTypeRW(PipeOutWork.PIPE_OUT_READ);
        work.setGroupId(3);
        work.setSubItemId(5);
        work.setDataSize(1);
        work.setValue("FF");
        assertArrayEquals(new byte[] {0x01, 0x03, 0x05, 0, 0, 0, 0, 0x01, (byte) 0xFF}, work.RequestForm());

        work.setTypeRW(0);
        assertEquals(0x02, work.RequestForm()[0]);
    }
}
