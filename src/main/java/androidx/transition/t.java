package androidx.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.collection.ArrayMap;
import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * c holds scene roots whose end-value capture is still pending.
 */
public class t {
    private static Transition a = new AutoTransition();
    /**
     * There is one map per thread, held weakly. Once it is cleared, b() creates a fresh empty one.
     */
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> b = new ThreadLocal<>();
    static ArrayList<ViewGroup> c = new ArrayList<>();

    public static void a(ViewGroup sceneRoot, Transition transition) {
        // A root that is already pending is skipped, so a second call before the next draw does
        // nothing.
        if (!c.contains(sceneRoot) && ViewCompat.isLaidOut(sceneRoot)) {
            c.add(sceneRoot);
            if (transition == null) {
                transition = a;
            }
            // The shared default is never passed on directly. Each call works on its own clone.
            Transition transitionClone = transition.clone();
            // Start values must be captured before setCurrentScene changes the scene.
            d(sceneRoot, transitionClone);
            Scene.setCurrentScene(sceneRoot, null);
            c(sceneRoot, transitionClone);
        }
    }

    static ArrayMap<ViewGroup, ArrayList<Transition>> b() {
        ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitionsMap;
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> reference = b.get();
        if (!(reference == null || (runningTransitionsMap = reference.get()) == null)) {
            return runningTransitionsMap;
        }
        ArrayMap<ViewGroup, ArrayList<Transition>> newMap = new ArrayMap<>();
        b.set(new WeakReference<>(newMap));
        return newMap;
    }

    private static void c(ViewGroup sceneRoot, Transition transition) {
        if (transition != null && sceneRoot != null) {
            a pendingTransitionListener = new a(transition, sceneRoot);
            sceneRoot.addOnAttachStateChangeListener(pendingTransitionListener);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(pendingTransitionListener);
        }
    }

    private static void d(ViewGroup sceneRoot, Transition transition) {
        // Running transitions stay paused until onPreDraw or a detach resumes them.
        ArrayList<Transition> runningTransitionList = b().get(sceneRoot);
        if (runningTransitionList != null && runningTransitionList.size() > 0) {
            Iterator<Transition> it = runningTransitionList.iterator();
            while (it.hasNext()) {
                it.next().pause(sceneRoot);
            }
        }
        if (transition != null) {
            transition.captureValues(sceneRoot, true);
        }
        Scene previousScene = Scene.getCurrentScene(sceneRoot);
        if (previousScene != null) {
            previousScene.exit();
        }
    }

    /**
     * This fires once, because both listeners are removed as soon as either callback runs.
     */
    private static class a implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        Transition b;
        ViewGroup c;

        a(Transition transition, ViewGroup sceneRoot) {
            b = transition;
            c = sceneRoot;
        }

        private void a() {
            c.getViewTreeObserver().removeOnPreDrawListener(this);
            c.removeOnAttachStateChangeListener(this);
        }

        @Override
        public boolean onPreDraw() {
            a();
            // This is false when a detach already removed the root. The frame then draws without
            // playing b.
            if (!t.c.remove(c)) {
                return true;
            }
            final ArrayMap<ViewGroup, ArrayList<Transition>> running = t.b();
            ArrayList<Transition> currentTransitions = running.get(c);
            ArrayList<Transition> previousTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList<>();
                running.put(c, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // The list is copied before b is added, so only earlier transitions are resumed.
                previousTransitions = new ArrayList<>(currentTransitions);
            }
            currentTransitions.add(b);
            b.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    running.get(t.a.this.c).remove(transition);
                }
            });
            // End values come from the first pre-draw after the scene change. Earlier transitions
            // resume before b plays.
            b.captureValues(c, false);
            if (previousTransitions != null) {
                Iterator<Transition> it = previousTransitions.iterator();
                while (it.hasNext()) {
                    it.next().resume(c);
                }
            }
            b.playTransition(c);
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            a();
            t.c.remove(c);
            ArrayList<Transition> runningTransitionList = t.b().get(c);
            if (runningTransitionList != null && runningTransitionList.size() > 0) {
                Iterator<Transition> it = runningTransitionList.iterator();
                while (it.hasNext()) {
                    it.next().resume(c);
                }
            }
            // The start values captured for b are dropped, because b will not play.
            b.clearValues(true);
        }
    }
}
