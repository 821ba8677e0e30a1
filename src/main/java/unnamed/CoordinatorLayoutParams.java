/*
 * Holds per-child layout settings: gravity, anchor, keyline, inset edges and an optional Behavior,
 * plus working fields such as childRect, the anchor views and the inset offsets. Every constructor
 * sets the same defaults, with keyline and anchorId at -1 when unset. Only the XML constructor
 * reads attributes, resolves the behavior class by name, and notifies the behavior once the fields
 * are filled in. The other constructors take from their source only what the MarginLayoutParams
 * superclass copies.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.R;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public final class CoordinatorLayoutParams extends ViewGroup.MarginLayoutParams {
    /**
     * Per-thread cache from a fully qualified behavior class name to its (Context, AttributeSet)
     * constructor, so each thread does the reflective lookup once per name.
     */
    public static final ThreadLocal sConstructors = new ThreadLocal();
    public Behavior behavior;
    /**
     * True whenever the layout_behavior attribute is present, even if its value is empty and
     * behavior stays null.
     */
    public boolean behaviorSet;
    public int gravity;
    public int anchorGravity;
    public int keyline;
    public int anchorId;
    public int insetEdge;
    public int dodgeInsetEdges;
    public View anchorView;
    public View anchorChild;
    public final Rect childRect;
    public boolean primaryOffsetSet;
    public int insetLeft;
    public int insetTop;
    public boolean secondaryOffsetSet;

    public CoordinatorLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
        this.behaviorSet = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdges = 0;
        this.childRect = new Rect();
    }

    /**
     * Index 0 reads primaryOffsetSet and index 1 reads secondaryOffsetSet. Any other index reports
     * false.
     */
    public final boolean isOffsetSet(int i) {
        if (i == 0) {
            return this.primaryOffsetSet;
        }
        if (i != 1) {
            return false;
        }
        return this.secondaryOffsetSet;
    }

    public CoordinatorLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.behaviorSet = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdges = 0;
        this.childRect = new Rect();
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.CoordinatorLayout_Layout);
        this.gravity = obtainStyledAttributes.getInteger(R.styleable.CoordinatorLayout_Layout_android_layout_gravity, 0);
        this.anchorId = obtainStyledAttributes.getResourceId(R.styleable.CoordinatorLayout_Layout_layout_anchor, -1);
        this.anchorGravity = obtainStyledAttributes.getInteger(R.styleable.CoordinatorLayout_Layout_layout_anchorGravity, 0);
        this.keyline = obtainStyledAttributes.getInteger(R.styleable.CoordinatorLayout_Layout_layout_keyline, -1);
        this.insetEdge = obtainStyledAttributes.getInt(R.styleable.CoordinatorLayout_Layout_layout_insetEdge, 0);
        this.dodgeInsetEdges = obtainStyledAttributes.getInt(R.styleable.CoordinatorLayout_Layout_layout_dodgeInsetEdges, 0);
        boolean hasValue = obtainStyledAttributes.hasValue(R.styleable.CoordinatorLayout_Layout_layout_behavior);
        this.behaviorSet = hasValue;
        if (hasValue) {
            String string = obtainStyledAttributes.getString(R.styleable.CoordinatorLayout_Layout_layout_behavior);
            Behavior resolved = null;
            if (!TextUtils.isEmpty(string)) {
                // Example: ".Foo" in app package p.q becomes "p.q.Foo". A name with no dot gets
                // the coordinator layout's package as prefix, and any other dotted name is used as
                // given.
                if (string.startsWith(".")) {
                    string = context.getPackageName() + string;
                } else if (string.indexOf('.') < 0) {
                    String packageName = CoordinatorLayout.class.getPackage().getName();
                    if (!TextUtils.isEmpty(packageName)) {
                        string = packageName + '.' + string;
                    }
                }
                try {
                    ThreadLocal threadLocal = sConstructors;
                    Map map = (Map) threadLocal.get();
                    if (map == null) {
                        map = new HashMap();
                        threadLocal.set(map);
                    }
                    Constructor constructor = (Constructor) map.get(string);
                    if (constructor == null) {
                        // Loading with initialize false defers static initialisation until the
                        // first instance is created. getConstructor finds only a public (Context,
                        // AttributeSet) constructor.
                        constructor = Class.forName(string, false, context.getClassLoader()).getConstructor(Context.class, AttributeSet.class);
                        constructor.setAccessible(true);
                        map.put(string, constructor);
                    }
                    resolved = (Behavior) constructor.newInstance(context, attributeSet);
                } catch (Exception e) {
                    // Every lookup or instantiation failure becomes a RuntimeException naming the
                    // resolved class. This includes a cast failure when the class is not a
                    // Behavior.
                    throw new RuntimeException("Could not inflate Behavior subclass ".concat(string), e);
                }
            }
            this.behavior = resolved;
        }
        // The TypedArray is recycled before the behavior's onAttachedToLayoutParams() is called,
        // and it runs only when a behavior was resolved.
        obtainStyledAttributes.recycle();
        Behavior currentBehavior = this.behavior;
        if (currentBehavior != null) {
            currentBehavior.onAttachedToLayoutParams(this);
        }
    }

    public CoordinatorLayoutParams() {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.behaviorSet = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdges = 0;
        this.childRect = new Rect();
    }

    public CoordinatorLayoutParams(CoordinatorLayoutParams coordinatorLayoutParams) {
        // The fields declared here restart at their defaults, so behavior, gravity, anchor and
        // keyline are not taken from the source params.
        super((ViewGroup.MarginLayoutParams) coordinatorLayoutParams);
        this.behaviorSet = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdges = 0;
        this.childRect = new Rect();
    }

    public CoordinatorLayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
        this.behaviorSet = false;
        this.gravity = 0;
        this.anchorGravity = 0;
        this.keyline = -1;
        this.anchorId = -1;
        this.insetEdge = 0;
        this.dodgeInsetEdges = 0;
        this.childRect = new Rect();
    }
}
