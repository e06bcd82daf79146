/*
 * Pins the values returned by AnalysisNetworkConsts, so any change to a preference key getter or
 * to an ActionType code fails this test.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;

import jp.valdelix.sdk.analysis.AnalysisNetworkConsts;
import jp.valdelix.sdk.analysis.AnalysisNetworkConsts.ActionType;

import org.junit.Test;

/** The analysis preference keys (SHA-256 of fixed names) and the action codes. */
public class AnalysisNetworkConstsTest {
    @Test
    public void keysAreHashedNamesAndCodesAreFixed() {
        assertEquals("cb44f1421cc8bbd3d43697f76cc2157c6a05e52ea91c6b376f988e04ce529efe",
                AnalysisNetworkConsts.getSharedPrefKeyRegistDate());
        assertEquals("f586904dfd5e0302f5435ae96adbaece1cc4f7e4ef30bce5f79056276ab1ff19",
                AnalysisNetworkConsts.getSharedPrefKeyFirstBoot());
        assertEquals("54b8b34c357befee3542523a1ec71438d99437098ed84a5fc6380ba639b9e077",
                AnalysisNetworkConsts.getSharedKeyOfBrowserConversionFirst());
        assertEquals("4a3a32ddf09a83bfe9da4b4003025d8401a958fdd50ee4e292e1cff113cde704",
                AnalysisNetworkConsts.getSharedKeyOfBrowserConversionVersion());
        assertEquals("769492024e16e1dc248cc3c031c501dacf94170d0068a1dba5e1848abe605419",
                AnalysisNetworkConsts.getSharedKeyOfBrowserConversionIdfa());
        // Compared by declaration order: values()[i] must give codes 1 to 5 and then 14, so
        // inserting or reordering constants in ActionType breaks this.
        int[] codes = {1, 2, 3, 4, 5, 14};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], ActionType.values()[i].getCode());
        }
        // getCodeString gives the code in decimal, shown here with SET_USERID's 14.
        assertEquals("14", ActionType.SET_USERID.getCodeString());
    }
}
