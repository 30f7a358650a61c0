/*
 * Checks that a module can build an invoker from a page class, and that the invoker calls a public
 * method by its name with the given arguments. PageModule builds the instance through the class's
 * Context constructor, and TitlePage supplies the method that is invoked.
 */
package com.dorrodex.framework.module;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorrodex.framework.BasePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleBaseTest {
    /** A page is a ModuleInvoker; the module builds one from its class. */
    static class PageModule extends ModuleBase {
        PageModule() {super("pages");}
        @Override public ModuleInvoker createModule(Class<?> clazz, Context context) throws Exception {
            // Needs a public constructor that takes only a Context; otherwise getConstructor
            // throws NoSuchMethodException.
            return (ModuleInvoker) clazz.getConstructor(Context.class).newInstance(context);
        }
    }

    public static class TitlePage extends BasePage {
        public TitlePage(Context context) {super(context);}
        public String title(String name, int count) {return name + " (" + count + ")";}
    }

    @Test
    public void aModuleBuildsAnInvokerThatCallsMembersByName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ModuleBase module = new PageModule();
        module.initProcessName(context);

        ModuleInvoker invoker = module.createModule(TitlePage.class, context);

        assertEquals("工作 (3)", invoker.invoke("title", "工作", 3));
    }
}
