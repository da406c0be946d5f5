package com.belnevio.sse.serialization;

import static org.junit.Assert.assertEquals;

import com.belnevio.sse.models.IApplicationObject;
import com.belnevio.sse.models.appobjectdata.SigFileAppObjData;
import com.belnevio.sse.models.appobjects.ApplicationObject;
import com.belnevio.sse.serialization.annotations.SerializeNull;
import com.google.gson.reflect.TypeToken;
import java.util.List;
import org.junit.Test;

/** The rules the engine's payloads are written by (GsonSerializerImpl, the serializer MMECore holds). */
public class GsonSerializerImplTest {

    private final GsonSerializerImpl serializer = new GsonSerializerImpl();

    static class Battery {
        @SerializeNull String technology;
        String status;
        String level = "80";
    }

    static class Plain {
        String status;
    }

    @Test
    public void applicationObjectsAreWrittenByTheirOwnClassWithNullsAndUnescapedText() {
        List<IApplicationObject> objs = List.of(new ApplicationObject("sig_file", new SigFileAppObjData("root<&>", null)));
        String json = serializer.serialize(objs, new TypeToken<List<IApplicationObject>>() {}.getType());
        assertEquals("[{\"type\":\"sig_file\",\"data\":{\"type\":\"root<&>\",\"version\":null}}]", json);
    }

    @Test
    public void aClassWithSerializeNullWritesOnlyItsMarkedNulls() {
        assertEquals("{\"technology\":null,\"level\":\"80\"}", serializer.serialize(new Battery(), Battery.class));
        assertEquals("{\"status\":null}", serializer.serialize(new Plain(), Plain.class));
    }
}
