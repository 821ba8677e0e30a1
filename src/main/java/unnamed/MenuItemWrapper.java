package unnamed;

import android.view.MenuItem;

import java.lang.reflect.Proxy;
import java.util.HashMap;

/** Gives each menu item one wrapper, made on first request, that forwards every call to the item. */
public final class MenuItemWrapper {
    public final HashMap<MenuItem, MenuItem> wrappers = new HashMap<>();

    public MenuItem wrapMenuItem(MenuItem item) {
        MenuItem wrapper = wrappers.get(item);
        if (wrapper == null) {
            wrapper = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
                    new Class[]{MenuItem.class}, (proxy, method, args) -> method.invoke(item, args));
            wrappers.put(item, wrapper);
        }
        return wrapper;
    }
}
