package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;

/**
 * Two actions driven as one; either part may be null (it is then skipped).
 */
public class CompositeAction implements Control {
    public Control first;
    public Control second;

    public CompositeAction(Control first, Control second) {
        this.first = first;
        this.second = second;
    }

    private Control any() {
        return first != null ? first : second;
    }

    @Override
    public InputSource getInput() {
        return any() != null ? any().getInput() : null;
    }

    @Override
    public void setInput(InputSource input) {
        if (first != null) first.setInput(input);
        if (second != null) second.setInput(input);
    }

    @Override
    public void getState() {
        if (first != null) first.getState();
        if (second != null) second.getState();
    }

    @Override
    public boolean isActive() {
        return (first != null && first.isActive()) || (second != null && second.isActive());
    }

    @Override
    public boolean update() {
        boolean a = first != null && first.update();
        boolean b = second != null && second.update();
        return a || b;
    }

    @Override
    public void onEnter() {
        if (first != null) first.onEnter();
        if (second != null) second.onEnter();
    }

    @Override
    public boolean isSticky() {
        return (first != null && first.isSticky()) || (second != null && second.isSticky());
    }

    @Override
    public void release() {
        if (first != null) first.release();
        if (second != null) second.release();
    }

    @Override
    public boolean isReleased() {
        return (first != null && first.isReleased()) || (second != null && second.isReleased());
    }

    @Override
    public InputSource2 getOwner() {
        return any() != null ? any().getOwner() : null;
    }

    @Override
    public String describe(KeyMapperComponent component) {
        return (first != null ? first.describe(component) : "") + "+" + (second != null ? second.describe(component) : "");
    }
}
