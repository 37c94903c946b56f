/*
 * Wires DebugFragment into the app: onCreate installs a per-fragment notifier and runs init_,
 * which creates prefs, registers for view callbacks and fetches utilsService before the superclass
 * onCreate. onCreateView inflates fragment_debug when the superclass returns no view, and
 * onViewCreated fires onViewChanged, which binds nine debug buttons to their DebugFragment
 * actions. Three methods are rerouted: updateBackground and the no-argument showDialogLog run on a
 * background executor, and showDialogLog(List) is posted to the UI thread, so the log is loaded
 * off the main thread and drawn on it.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.JobLog;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DebugFragment_
    extends DebugFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Holds this fragment's listener registration from init_ until onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Null until onCreateView and after onDestroyView; internalFindViewById returns null at those
     * times.
     */
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration in init_ goes to it, then restores
        // the previous one after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs first so prefs and utilsService are set before any DebugFragment code can use them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // DebugFragment does not override onCreateView and uses the no-argument Fragment
        // constructor, so the base class returns null here and fragment_debug is inflated.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_debug, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root is cleared; the button views are locals in onViewChanged, so no field
        // keeps a detached view.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        utilsService = UtilsService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged with this fragment as the source of views; contentView_ is already
        // set by onCreateView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Alternative to DebugFragment.newInstance: build() also returns a DebugFragment_, with the
     * builder's Bundle as arguments.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public<T> T getBean(Class<T> key) {
        return ((T) beans_.get(key));
    }

    @Override
    public<T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each id may be absent from the layout; a null lookup simply leaves that action without a
        // click handler.
        View debugLog = hasViews.internalFindViewById(R.id.debug_log);
        View debugClearall = hasViews.internalFindViewById(R.id.debug_clearall);
        View debugJobpriority = hasViews.internalFindViewById(R.id.debug_jobpriority);
        View debugJobregular = hasViews.internalFindViewById(R.id.debug_jobregular);
        View debugRequestBackup = hasViews.internalFindViewById(R.id.debug_requestBackup);
        View debugWritesd = hasViews.internalFindViewById(R.id.debug_writesd);
        View debugWorkpriority = hasViews.internalFindViewById(R.id.debug_workpriority);
        View debugWorkregular = hasViews.internalFindViewById(R.id.debug_workregular);
        View debugCleartutorials = hasViews.internalFindViewById(R.id.debug_cleartutorials);
        if (debugLog!= null) {
            debugLog.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Every handler calls its action directly on the UI thread; only the
                    // overridden methods below change threads.
                    DebugFragment_.this.debugLog();
                }

            }
            );
        }
        if (debugClearall!= null) {
            debugClearall.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugFragment_.this.clearAll();
                }

            }
            );
        }
        if (debugJobpriority!= null) {
            debugJobpriority.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugFragment_.this.jobpriority();
                }

            }
            );
        }
        if (debugJobregular!= null) {
            debugJobregular.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugFragment_.this.jobregular();
                }

            }
            );
        }
        if (debugRequestBackup!= null) {
            debugRequestBackup.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugFragment_.this.requestBackup();
                }

            }
            );
        }
        if (debugWritesd!= null) {
            debugWritesd.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugFragment_.this.writesd();
                }

            }
            );
        }
        if (debugWorkpriority!= null) {
            debugWorkpriority.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugFragment_.this.showWorkManagerStatusPriority();
                }

            }
            );
        }
        if (debugWorkregular!= null) {
            debugWorkregular.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugFragment_.this.showWorkManagerStatusRegular();
                }

            }
            );
        }
        if (debugCleartutorials!= null) {
            debugCleartutorials.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    DebugFragment_.this.cleartutorials();
                }

            }
            );
        }
    }

    @Override
    void showDialogLog(final List<JobLog> jobLog) {
        // Posts the dialog-building body to the UI thread with no delay, so the background
        // showDialogLog() can hand its list over.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DebugFragment_.super.showDialogLog(jobLog);
            }

        }
        , 0);
    }

    @Override
    void updateBackground(final String tag) {
        // Runs the job off the main thread and returns at once; a Throwable escaping the
        // superclass body goes to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    DebugFragment_.super.updateBackground(tag);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void showDialogLog() {
        // Reads the JobLog table on the background executor; the superclass then calls
        // showDialogLog(List), which this class posts to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    DebugFragment_.super.showDialogLog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds a DebugFragment_ with the builder's arguments Bundle; there are no argument setters
     * because DebugFragment_ reads no arguments.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DebugFragment>
    {


        @Override
        public DebugFragment build() {
            DebugFragment_ fragment_ = new DebugFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
