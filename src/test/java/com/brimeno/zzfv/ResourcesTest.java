package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void readsTheAppResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("ZZ Facebook Video", app.getString(R.string.app_name));
        assertEquals(app.getString(R.string.app_name), app.getString(com.brimeno.android.R.string.app_name));
        // MainActivity opens keyAt(0) of its sections first: the Library must hold the smallest id
        assertTrue(R.id.slidemenu_library < R.id.slidemenu_myvideos);
        assertTrue(R.id.slidemenu_library < R.id.slidemenu_pages);
        assertTrue(R.id.slidemenu_library < R.id.slidemenu_fridends);
    }
}
