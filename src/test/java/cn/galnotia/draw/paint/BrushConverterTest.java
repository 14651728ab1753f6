/*
 * Checks that BrushConverter turns a brush from a package's JSON into the protobuf Brush and that
 * the result comes back unchanged after a draft stores it. fromPackage wraps a brush object in a
 * package JSON, parses it with JsonUtils and converts the first brush. throughDraft puts the brush
 * into a DrawInfo under its id, writes the auto-save brush data to a temporary file, parses it
 * into a fresh DrawInfo and looks the brush up by id. The FIELDS table drives both the JSON that
 * is built and the field-by-field check.
 */
package cn.galnotia.draw.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galnotia.draw.TestApp;
import cn.galnotia.draw.paint.model.BrushJson;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.BrushPackage;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.JsonUtils;

import com.google.protobuf.BoolValue;
import com.google.protobuf.Descriptors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class BrushConverterTest {
    // JSON key, proto field, value: every field away from its protobuf default
    static final String[][] FIELDS = {
            {"id", "id", "b1"}, {"pkgId", "pkg_id", "p1"}, {"name", "name", "n1"},
            {"iconPath", "icon_path", "i.png"}, {"texPath", "tex_path", "t.png"}, {"maskTexPath", "mask_tex_path", "m.png"},
            {"visible", "is_visible", "true"}, {"width", "width", "30.5"}, {"smallWidth", "small_width", "2.5"},
            {"dynamicWidth", "dynamic_width", "0.25"}, {"minWidth", "min_width", "3.0"}, {"maxWidth", "max_width", "400.0"},
            {"alpha", "alpha", "0.75"}, {"smallAlpha", "small_alpha", "0.125"}, {"dynamicAlpha", "dynamic_alpha", "0.375"},
            {"color", "color", "-16711936"}, {"spacing", "spacing", "0.0625"}, {"dynamicSpa", "dynamic_spa", "0.5"},
            {"rotFlowFinger", "rot_flow_finger", "true"}, {"rotation", "rotation", "45.0"}, {"dynamicRot", "dynamic_rot", "0.875"},
            {"roundness", "roundness", "0.5"}, {"hardness", "hardness", "0.25"}, {"texScale", "tex_scale", "2.0"},
            {"brushFlow", "brush_flow", "0.625"}, {"smallBrushFlow", "small_brush_flow", "0.3125"},
            {"dynamicBrushFlow", "dynamic_brush_flow", "0.4375"}, {"useTex", "use_tex", "true"},
            {"reverseTex", "reverse_tex", "true"}, {"useTexOffset", "use_tex_offset", "true"}, {"useShape", "use_shape", "true"},
            {"reverseShape", "reverse_shape", "true"}, {"contrast", "contrast", "40"}, {"eraser", "eraser", "true"},
            {"depth", "depth", "15"}, {"supportPressure", "support_pressure", "true"}, {"ver", "ver", "8"},
            {"shapeColor", "shape_color", "true"}, {"pixelpen", "pixel_pen", "true"}, {"buildin", "build_in", "true"},
            {"square", "square", "true"}, {"rgbToAlpha", "rgb_to_alpha", "true"}, {"speedPress", "speed_press", "true"},
            {"hollowVal", "hollow_val", "0.1875"}, {"transmit", "transmit", "true"}, {"pressReverse", "press_reverse", "true"},
            {"pressUsePercent", "press_use_percent", "true"}, {"smallWidthPercent", "small_width_percent", "0.15625"},
            {"smallBrushFlowPercent", "small_brush_flow_percent", "0.21875"}};

    /**
     * Gives each test its own directory, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // as BrushManager.loadPackageFromAsset reads a built-in package
    static BrushModel.Brush.Builder fromPackage(String brushJson) {
        // The brush sits as the only entry of brushesDefaultJson in a package with id p1.
        BrushPackage p = JsonUtils.parseJson(BrushPackage.class, "{\"id\":\"p1\",\"brushesDefaultJson\":[" + brushJson + "]}");
        BrushJson json = p.getBrushesDefaultJson().get(0);
        // A builder is returned so throughDraft can read the id before building.
        return BrushConverter.toBrushBuilder(json);
    }

    // kept in a draft's brush data under its certificate, written and read back as DrawInfo saves and loads it
    BrushModel.Brush throughDraft(BrushModel.Brush.Builder brush) throws Exception {
        DrawInfo saved = new DrawInfo();
        // The brush is stored under its own id, which is the key used to read it back.
        saved.addBrushInfo(brush.getId(), brush.build());
        File file = new File(tmp.getRoot(), "brush");
        // writeProtoFile reports success as true; a false return fails here rather than at the
        // read.
        assertTrue(FileHelper.writeProtoFile(RuntimeEnvironment.getApplication(), file.getPath(), saved.getAutoSaveBrushDataBuilder().build()));
        DrawInfo loaded = new DrawInfo();
        try (FileInputStream in = new FileInputStream(file)) {
            // parseFrom reads the whole stream, and the parsed data replaces the fresh DrawInfo's
            // brush data.
            loaded.setBrushDataBuilder(BrushModel.BrushData.parseFrom(in).toBuilder());
        }
        return loaded.getBrushByCertificate(loaded.getBrushDataBuilder(), brush.getId());
    }

    @Test
    public void everyFieldOfAPackageBrushSurvivesTheDraft() throws Exception {
        StringBuilder json = new StringBuilder("{");
        for (String[] f : FIELDS) {
            // Numbers, negative ones included, and true are written bare; anything else is quoted.
            // For example width 30.5 becomes "width":30.5 and id becomes "id":"b1".
            boolean text = !f[2].matches("-?[0-9.]+|true");
            // A comma goes before every entry but the first, since until then the builder holds
            // only the opening brace.
            json.append(json.length() > 1 ? "," : "").append('"').append(f[0]).append("\":")
                    .append(text ? "\"" + f[2] + "\"" : f[2]);
        }
        BrushModel.Brush brush = throughDraft(fromPackage(json.append('}').toString()));
        Descriptors.Descriptor type = BrushModel.Brush.getDescriptor();
        // A field added to Brush without a row in FIELDS changes this count and fails the
        // assertion.
        assertEquals(type.getFields().size(), FIELDS.length);
        for (String[] f : FIELDS) {
            Object value = brush.getField(type.findFieldByName(f[1]));
            // BoolValue wrappers are unwrapped so they print as true; the decimal values are all
            // exact binary fractions, for example 0.15625 is 5/32, so a float field prints the
            // same text as the table.
            if (value instanceof BoolValue) value = ((BoolValue) value).getValue();
            assertEquals(f[1], f[2], String.valueOf(value));
        }
    }

    @Test
    public void aPackageBrushWithoutOptionalKeysTakesTheJsonDefaults() throws Exception {
        BrushModel.Brush brush = throughDraft(fromPackage(
                "{\"id\":\"b2\",\"pkgId\":\"\",\"name\":\"\",\"iconPath\":\"\",\"texPath\":\"\",\"maskTexPath\":\"\"}"));
        // Only the id and the name and path keys are given; every other key takes the defaults
        // checked below.
        assertEquals(1f, brush.getRoundness(), 0f);
        assertEquals(1f, brush.getHardness(), 0f);
        assertEquals(1f, brush.getTexScale(), 0f);
        assertEquals(1f, brush.getBrushFlow(), 0f);
        assertEquals(1f, brush.getSmallBrushFlow(), 0f);
        assertEquals(1f, brush.getDynamicBrushFlow(), 0f);
        assertTrue(brush.getUseTex());
        assertEquals(100, brush.getDepth());
        // the wrapper is set even when false, so a stored brush tells "off" from "not set"
        assertTrue(brush.hasRgbToAlpha());
        assertFalse(brush.getRgbToAlpha().getValue());
    }
}
