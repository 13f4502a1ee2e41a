/*
 * Starts a transition on a scene root that animates whatever changes are made to the root before
 * its next frame. beginDelayedTransition pauses any transitions already running on the root and
 * records start values. It then clears the current scene and attaches a MultiListener. On the next
 * pre-draw the listener records end values, resumes the paused transitions and plays the new one.
 * If the root detaches first, the listener instead resumes the paused transitions and discards the
 * start values. The pending list blocks a second begin on the same root until one of these two
 * paths has run.
 */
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
 * pendingTransitions holds scene roots whose end-value capture is still pending.
 */
public class t {
    /**
     * A null transition falls back to this shared instance; it is cloned before use, so its own
     * state is not changed.
     */
    private static Transition defaultTransition = new AutoTransition();
    /**
     * There is one map per thread, held weakly. Once it is cleared, getRunningTransitions() creates
     * a fresh empty one.
     */
    private static ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions = new ThreadLocal<>();
    /**
     * Unlike the running map, this list is a single static shared by all threads.
     */
    static ArrayList<ViewGroup> pendingTransitions = new ArrayList<>();

    public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition) {
        // A second call for a root that is already pending, or a call for a root that has not been
        // laid out yet, does nothing, and its transition argument is dropped.
        if (!pendingTransitions.contains(sceneRoot) && ViewCompat.isLaidOut(sceneRoot)) {
            pendingTransitions.add(sceneRoot);
            if (transition == null) {
                transition = defaultTransition;
            }
            // The clone, not the caller's instance, receives the captured values and is the one
            // that plays.
            Transition transitionClone = transition.clone();
            // Start values must be captured before setCurrentScene changes the scene.
            sceneChangeSetup(sceneRoot, transitionClone);
            Scene.setCurrentScene(sceneRoot, null);
            sceneChangeRunTransition(sceneRoot, transitionClone);
        }
    }

    static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitionsMap;
        WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> reference = runningTransitions.get();
        // A fresh map is made when this thread never stored one or the stored one has been
        // collected.
        if (!(reference == null || (runningTransitionsMap = reference.get()) == null)) {
            return runningTransitionsMap;
        }
        ArrayMap<ViewGroup, ArrayList<Transition>> newMap = new ArrayMap<>();
        runningTransitions.set(new WeakReference<>(newMap));
        return newMap;
    }

    /**
     * A single listener handles both the pre-draw and the detach events; whichever fires first
     * unregisters both, so only one path runs.
     */
    private static void sceneChangeRunTransition(ViewGroup sceneRoot, Transition transition) {
        if (transition != null && sceneRoot != null) {
            MultiListener pendingTransitionListener = new MultiListener(transition, sceneRoot);
            sceneRoot.addOnAttachStateChangeListener(pendingTransitionListener);
            sceneRoot.getViewTreeObserver().addOnPreDrawListener(pendingTransitionListener);
        }
    }

    /**
     * Earlier transitions on the root are paused first, so the start values captured next are not
     * taken mid-animation; the previous scene then exits.
     */
    private static void sceneChangeSetup(ViewGroup sceneRoot, Transition transition) {
        ArrayList<Transition> runningTransitionList = getRunningTransitions().get(sceneRoot);
        if (runningTransitionList != null && runningTransitionList.size() > 0) {
            Iterator<Transition> it = runningTransitionList.iterator();
            while (it.hasNext()) {
                it.next().pause(sceneRoot);
            }
        }
        if (transition != null) {
            // The argument true marks these as start values; the pre-draw pass later captures with
            // false.
            transition.captureValues(sceneRoot, true);
        }
        Scene previousScene = Scene.getCurrentScene(sceneRoot);
        if (previousScene != null) {
            previousScene.exit();
        }
    }

    /**
     * This holds the cloned transition and its root from setup until either the pre-draw or the
     * detach path runs.
     */
    private static class MultiListener implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        Transition transition;
        ViewGroup sceneRoot;

        MultiListener(Transition transition, ViewGroup sceneRoot) {
            this.transition = transition;
            this.sceneRoot = sceneRoot;
        }

        private void removeListeners() {
            sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            sceneRoot.removeOnAttachStateChangeListener(this);
        }

        @Override
        public boolean onPreDraw() {
            // The listeners are removed first so this runs at most once for this transition.
            removeListeners();
            // This is false when a detach already removed the root. The frame then draws without
            // playing the transition.
            if (!t.pendingTransitions.remove(sceneRoot)) {
                return true;
            }
            final ArrayMap<ViewGroup, ArrayList<Transition>> running = t.getRunningTransitions();
            ArrayList<Transition> currentTransitions = running.get(sceneRoot);
            ArrayList<Transition> previousTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList<>();
                running.put(sceneRoot, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // The list is copied before the transition is added, so only earlier transitions
                // are resumed.
                previousTransitions = new ArrayList<>(currentTransitions);
            }
            currentTransitions.add(transition);
            // The end listener removes the transition from this same map object, so the running
            // list for the root shrinks as transitions finish.
            transition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(Transition transition) {
                    running.get(t.MultiListener.this.sceneRoot).remove(transition);
                }
            });
            // End values come from the first pre-draw after the scene change. Earlier transitions
            // resume before the transition plays.
            transition.captureValues(sceneRoot, false);
            if (previousTransitions != null) {
                Iterator<Transition> it = previousTransitions.iterator();
                while (it.hasNext()) {
                    it.next().resume(sceneRoot);
                }
            }
            transition.playTransition(sceneRoot);
            // Returning true lets the frame draw in every case.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            removeListeners();
            // Removing the root from the pending list lets a later beginDelayedTransition on it
            // proceed.
            t.pendingTransitions.remove(sceneRoot);
            ArrayList<Transition> runningTransitionList = t.getRunningTransitions().get(sceneRoot);
            if (runningTransitionList != null && runningTransitionList.size() > 0) {
                Iterator<Transition> it = runningTransitionList.iterator();
                while (it.hasNext()) {
                    // Transitions paused during setup are resumed here, because the pre-draw path
                    // that would resume them will not run.
                    it.next().resume(sceneRoot);
                }
            }
            // The start values captured for the transition are dropped, because it will not play.
            transition.clearValues(true);
        }
    }
}
