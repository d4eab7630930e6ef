/*
 * produce runs produceInto with a fresh DisposableHolder and returns the holder's disposable field
 * once that call finishes.
 */
package app.rx;

import ff.DisposableHolder;

import le.BaseSource;

import app.disposables.Disposable;

import re.Logger;

abstract public class ValueProducer<T> extends BaseSource<T> {

    public final Disposable produce() {
        final DisposableHolder collector = new DisposableHolder();
        produceInto(collector);
        return collector.disposable;
    }

    public abstract void produceInto(Logger<? super Disposable>
                                                collector);
}
