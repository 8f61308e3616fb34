/*
 * Builds its rows as sections are added. setRenderer must come first, because addSection inflates
 * the parent and child layouts it names and calls its Renderer to fill them. Each section adds two
 * views, parent then child, and a tap on the parent flips the section's expanded flag, shows or
 * hides the child, and reports the new state through updateState.
 */
package com.welrovan.smart.android.beta.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of sections, each a parent row that shows or hides its child row when tapped.
 * The rows are inflated from the layouts given to setRenderer and filled by its Renderer.
 */
public class ExpandableLayout extends LinearLayout {

    /** One parent row and its child. */
    public static class Section<P, C> {
        public P parent;
        public C children;
        /**
         * Read once in addSection to set the child's first visibility, then flipped on each tap of
         * the parent.
         */
        public boolean expanded;
    }

    /**
     * renderParent and renderChild run once per section inside addSection; updateState runs on
     * every later tap and gets the parent view.
     */
    public interface Renderer<P, C> {
        void renderParent(View view, P model, boolean isExpanded, int parentPosition);

        void renderChild(View view, C model, int parentPosition);

        void updateState(int parentPosition, boolean isExpanded, View view);
    }

    private final List<Section> sections = new ArrayList<>();
    private int parentLayout;
    private int childLayout;
    private Renderer renderer;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setRenderer(int parentLayout, int childLayout, Renderer renderer) {
        this.parentLayout = parentLayout;
        this.childLayout = childLayout;
        this.renderer = renderer;
    }

    @SuppressWarnings("unchecked")
    public void addSection(Section section) {
        // 0 for the first section, 1 for the second, and so on. The click listener keeps this
        // value, so updateState gets the same index that renderParent got.
        final int position = sections.size();
        sections.add(section);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View parentView = inflater.inflate(parentLayout, this, false);
        final View childView = inflater.inflate(childLayout, this, false);
        renderer.renderParent(parentView, section.parent, section.expanded, position);
        renderer.renderChild(childView, section.children, position);
        childView.setVisibility(section.expanded ? VISIBLE : GONE);
        parentView.setOnClickListener(v -> {
            section.expanded = !section.expanded;
            childView.setVisibility(section.expanded ? VISIBLE : GONE);
            renderer.updateState(position, section.expanded, parentView);
        });
        addView(parentView);
        addView(childView);
    }
}
