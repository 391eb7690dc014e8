// Stand-in for Butter Knife's runtime ButterKnife.bind (butterknife core): runs the generated
// <Class>_ViewBinding(target, View) of the activity (or its nearest superclass that has one)
// over the activity's window views.
package butterknife;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ButterKnife {
    private ButterKnife() {
    }

    public static Unbinder bind(Activity target) {
        View source = target.getWindow().getDecorView();
        for (Class<?> cls = target.getClass(); cls != null && cls != Activity.class; cls = cls.getSuperclass()) {
            Class<?> binding;
            try {
                // The binding class and constructor are looked up by reflection on every call;
                // Butter Knife caches the constructor per class.
                binding = Class.forName(cls.getName() + "_ViewBinding", true, cls.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Constructor<?> ctor = binding.getConstructor(cls, View.class);
                return (Unbinder) ctor.newInstance(target, source);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new RuntimeException("Unable to create binding instance.", cause);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create binding for " + cls.getName(), e);
            }
        }
        // With no binding class found, this stub returns a new do-nothing Unbinder, where Butter
        // Knife returns its shared Unbinder.EMPTY.
        return new Unbinder() {
            @Override
            public void unbind() {
            }
        };
    }
}
