package com.lanvebex.delviewerservicesutils;

import static com.lanvebex.delviewerservicesutils.TestJson.PRODUCT_FLOWS;
import static com.lanvebex.delviewerservicesutils.TestJson.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class DELWebViewerHelperV2Test {

    @Test
    void productFlowIsTrueOnlyForJsonTrueOrTheStringTRUE() throws Exception {
        assertEquals(List.of("TRUE", "FALSE", "TRUE", "FALSE", "FALSE"),
                values(DELWebViewerHelperV2.parseProcessExpandResponse(PRODUCT_FLOWS).get("links"), "materialneed"));
    }
}
