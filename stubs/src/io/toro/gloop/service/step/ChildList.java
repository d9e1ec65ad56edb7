// Stand-in for the Gloop runtime library (io.toro.gloop), written from the plug-in's calls.
package io.toro.gloop.service.step;

import java.util.ArrayList;
import java.util.Collection;

/** A list of steps that sets itself's owner as the parent of every step added to it. */
public class ChildList<T extends Step> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    private final transient Step owner;

    public ChildList(Step owner) {
        this.owner = owner;
    }

    private T adopt(T step) {
        if (step instanceof AbstractGloopStep s) {
            s.setParent(owner);
        }
        return step;
    }

    @Override
    public boolean add(T step) {
        return super.add(adopt(step));
    }

    @Override
    public void add(int index, T step) {
        super.add(index, adopt(step));
    }

    @Override
    public T set(int index, T step) {
        return super.set(index, adopt(step));
    }

    @Override
    public boolean addAll(Collection<? extends T> steps) {
        steps.forEach(this::adopt);
        return super.addAll(steps);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> steps) {
        steps.forEach(this::adopt);
        return super.addAll(index, steps);
    }
}
