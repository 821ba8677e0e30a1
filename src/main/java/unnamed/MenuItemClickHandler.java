/*
 * Answers menu clicks in one of two ways chosen by kind: by reflectively calling a Method on a
 * target with the clicked item, or by passing a wrapped item to another listener. The no-argument
 * constructor leaves source and delegate null, so the caller must set them before any click.
 */
package unnamed;

import android.view.MenuItem;

import java.lang.reflect.Method;

public final class MenuItemClickHandler implements MenuItem.OnMenuItemClickListener {
    /**
     * The parameter signature of a method taking a single MenuItem.
     */
    public static final Class[] menuItemParamTypes;

    static {
        menuItemParamTypes = new Class[]{MenuItem.class};
    }

    // 0: reflective handler (source is the Method, delegate its target), 1: wrapping listener
    public final int kind;
    public Object source;
    public Object delegate;

    public MenuItemClickHandler() {
        this.kind = 0;
    }

    public MenuItemClickHandler(MenuItemWrapper wrapper, MenuItem.OnMenuItemClickListener listener) {
        this.kind = 1;
        this.source = wrapper;
        this.delegate = listener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch(this.kind) {
            case 0:
                Object target = this.delegate;
                Method method = (Method)this.source;

                try {
                    // A boolean-returning method decides the result; any other return type counts
                    // as handled and yields true.
                    if (method.getReturnType() == Boolean.TYPE) {
                        return (Boolean)method.invoke(target, item);
                    } else {
                        method.invoke(target, item);
                        return true;
                    }
                } catch (Exception e) {
                    // Any exception from the reflective call, including one thrown by the method
                    // itself, is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            default:
                // The delegate sees the item as returned by the wrapper's wrapMenuItem, not the
                // raw item.
                return ((MenuItem.OnMenuItemClickListener)this.delegate).onMenuItemClick(((MenuItemWrapper)this.source).wrapMenuItem(item));
        }
    }
}
