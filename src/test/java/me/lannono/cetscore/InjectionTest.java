/*
 * Runs under Robolectric against the real application. The first test checks that the injector
 * knows SMSManager and that FragmentProvider yields a fragment. The second compares drawable,
 * layout and string ids from this app's R with the values returned by the library calls beside
 * them.
 */
package me.lannono.cetscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.Fragment;

import com.google.inject.Injector;
import com.google.inject.Key;

import me.lannono.cetscore.infrastructure.roboprovider.FragmentProvider;
import me.lannono.cetscore.manager.SMSManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class InjectionTest {

    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bindingModuleIsRegisteredAndFragmentProviderGivesAFragment() {
        // The base application injector is read for its explicit bindings, so a key present here
        // means a module bound SMSManager rather than it being created just in time.
        Injector injector = RoboGuice.getBaseApplicationInjector(app);
        assertTrue(injector.getBindings().containsKey(Key.get(SMSManager.class)));
        // The full injector is used here, and get() must return a non-null Fragment for the test
        // to pass.
        Fragment fragment = RoboGuice.getInjector(app).getInstance(FragmentProvider.class).get();
        assertNotNull(fragment);
    }

    @Test
    public void feedbackLookUpsFindTheirResources() {
        // Each assertion pins one library call to the resource id of this app that it must return,
        // so renaming or removing any listed resource fails here.
        assertEquals(R.drawable.umeng_fb_reply_right_bg, com.umeng.fb.b.b.a(app));
        assertEquals(R.drawable.umeng_fb_reply_left_bg, com.umeng.fb.b.b.b(app));
        assertEquals(R.layout.umeng_fb_activity_contact, com.umeng.fb.b.d.a(app));
        assertEquals(R.layout.umeng_fb_activity_conversation, com.umeng.fb.b.d.b(app));
        assertEquals(R.layout.umeng_fb_list_item, com.umeng.fb.b.d.c(app));
        assertEquals(R.layout.umeng_fb_list_header, com.umeng.fb.b.d.e(app));
        assertEquals(R.string.umeng_fb_contact_update_at, com.umeng.fb.b.e.a(app));
    }
}
