/*
 * Parses one media item from JSON with Jackson, checks the image URL built for the MEDIUM_96 size
 * against the configured media server, and checks ImageSize.from and getBigIntPath.
 */
package com.quavazo.mynews360.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.core.JsonFactory;
import com.quavazo.mynews360.logic.ImageSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaUrlTest {
    @Test
    public void mediaUrlIsBuiltFromTheConfiguredMediaServerAndTheSizeCode() throws Exception {
        List<MyNews360Media> media = MyNews360Media.Companion.parse(new JsonFactory().createParser(
                "[{\"Id\":1234567,\"EntityId\":5,\"CreatedBy\":7,\"InCloud\":true}]"));
        // A round trip through toInt and from gives back the size whose code, 96, appears in the
        // URL.
        ImageSize size = ImageSize.from(ImageSize.MEDIUM_96.toInt());
        // In the cloud only where the portal names a cloud base; none is set here.
        assertEquals("http://localhost:8360/cms/image/1234567/96/5/7/0/12/", media.get(0).getBitmapPath(size));
        // 50 is no ImageSize code, so from returns null.
        assertNull(ImageSize.from(50));
        // The id 1234567 gives six path segments, with leading zero segments before 1/234/567.
        assertEquals("0/0/0/1/234/567/", MyNews360Media.Companion.getBigIntPath(1234567L));
    }
}
