/*
 * Feeds key/value tags to the tag resolver that Config builds, from bundled settings or from given
 * overrides. It then checks the resulting flags, validity and speed. Each call to resolve gets a
 * fresh Config, so no state carries over between cases.
 */
package de.cm.osm.routing.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.Config;

import org.junit.Test;

public class DefaultTagResolverTest {

    private TagResolver resolve(String[] settings, String... tags) {
        TagResolver resolver = new Config(settings).getTagResolver();
        // onReset runs before the tags, so each resolve starts from a cleared state.
        resolver.onReset();
        for (int i = 0; i < tags.length; i += 2) {
            // Tags alternate key and value, so an odd-length array would throw on the last key.
            resolver.onTag(tags[i], tags[i + 1]);
        }
        return resolver;
    }

    @Test
    public void accessTagsDenyFlags() {
        String[] bundled = new String[0];
        // With bundled settings a primary road gets flags 7. motorcar=no lowers them to 6, and
        // vehicle=private lowers them to 4.
        assertEquals(7, resolve(bundled, "highway", "primary").getFlags());
        assertEquals(6, resolve(bundled, "highway", "primary", "motorcar", "no").getFlags());
        assertEquals(4, resolve(bundled, "highway", "primary", "vehicle", "private").getFlags());
        // access=no clears every flag even with foot=yes, and a way left with flags 0 is expected
        // to be invalid.
        TagResolver noAccess = resolve(bundled, "highway", "primary", "access", "no", "foot", "yes");
        assertEquals(0, noAccess.getFlags());
        assertFalse(noAccess.isValid());
        // A footway is invalid under bundled settings.
        assertFalse(resolve(bundled, "highway", "footway").isValid());
    }

    @Test
    public void maskKeepsOnlyWaysWithAMaskedFlag() {
        // With the car mask, a residential road stays valid until motor_vehicle=no, after which it
        // is invalid.
        String[] carOnly = {"tagResolver.mask=car"};
        assertTrue(resolve(carOnly, "highway", "residential").isValid());
        assertFalse(resolve(carOnly, "highway", "residential", "motor_vehicle", "no").isValid());
    }

    @Test
    public void maxspeedWinsOverTheTableInEitherOrder() {
        String[] bundled = new String[0];
        // maxspeed 30 gives speed 30 whether it comes before or after highway; "50 mph" is
        // expected to give 90.
        assertEquals(30, resolve(bundled, "maxspeed", "30", "highway", "primary").getSpeed());
        assertEquals(30, resolve(bundled, "highway", "primary", "maxspeed", "30").getSpeed());
        assertEquals(90, resolve(bundled, "highway", "primary", "maxspeed", "50 mph").getSpeed());
    }
}
