/*
 * Shows one hydrometer's consumption card and bar graph for a chosen period, loading the data off
 * the main thread through a loader. onCreateView wires the card and graph clicks to the host
 * activity's Callbacks and starts the loader, and onLoadFinished passes the same result to both
 * views. The hydrometer and optionDates must be set through setArguments or loadParameters before
 * the view is created, since the loader and saveParameters read them. mCallbacks points at the
 * attached activity and falls back to the no-op sDummyCallbacks after detach, so late clicks do
 * nothing.
 */
package com.velmerex.consumption;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.DateTime;
import com.service.common.FragmentBaseCard;
import com.service.common.MyAsyncTaskLoader;
import com.service.mpandroidchart.CardGraphBase;

public class ConsumptionFragmentCard extends FragmentBaseCard implements LoaderManager.LoaderCallbacks<DbAdapter.ConsumptionCardData>
{
    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks
    {
        void onOpenMeter();
        void onOpenReading(DateTime.OptionDates date);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks()
    {
        @Override
        public void onOpenMeter() { }

        @Override
        public void onOpenReading(DateTime.OptionDates date) { }
    };

    /**
     * Found in onCreateView; Reload and onLoadFinished assume it has already run.
     */
    private ConsumptionCard consumptionCard;
    private ConsumptionCardGraph consumptionGraph;


    /**
     * Handed to every loader created afterwards; setHydrometerChanged replaces it without starting
     * a new load.
     */
    private Local.Hydrometer hydrometer;
    private DateTime.OptionDates optionDates;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initialize view
        View view = inflater.inflate(R.layout.consumption_fragment_total, container, false);

        onScrollViewCreated(view, R.id.scrollView);

        consumptionCard = view.findViewById(R.id.ConsumptionCard);
        consumptionGraph = view.findViewById(R.id.ConsumptionGraph);

        consumptionCard.setOnClickCardListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mCallbacks.onOpenMeter();
            }
        });

        consumptionGraph.setOnClickDataListener(new CardGraphBase.OnClickDataListener()
        {
            @Override
            public void onClick(View v, DateTime.OptionDates date, int index)
            {
                mCallbacks.onOpenReading(date);
            }
        });

        // Started only after both click listeners are wired, so a finished load lands in fully
        // prepared views.
        StartLoader(GetParameters());

        return view;
    }

    public void setArguments(Local.Hydrometer hydrometer, DateTime.OptionDates optionDates)
    {
        this.hydrometer = hydrometer;
        // Refresh compares incoming dates against this stored value to decide whether anything
        // changed.
        this.optionDates = optionDates.copy();
    }

    public void setHydrometerChanged(Local.Hydrometer hydrometer)
    {
        this.hydrometer = hydrometer;
    }

    public void Reload()
    {
        consumptionCard.Reload();
        consumptionGraph.Reload();
    }

    public void Refresh()
    {
        Refresh(GetParameters());
    }

    public void Refresh(DateTime.OptionDates optionDates)
    {
        // Does nothing when the dates equal the stored ones.
        if (!this.optionDates.equal(optionDates))
        {
            this.optionDates = optionDates.copy();
            Refresh();
        }
    }

    @Override
    public void saveParameters(Bundle savedInstanceState)
    {
        // Both values go into the bundle so loadParameters can rebuild them; the hydrometer must
        // not be null here.
        hydrometer.SaveData(savedInstanceState);

        optionDates.SaveInstanceState(savedInstanceState);
    }

    @Override
    public void loadParameters(Bundle savedInstanceState)
    {
        hydrometer = new Local.Hydrometer(savedInstanceState);

        optionDates = new DateTime.OptionDates(savedInstanceState);
    }

    // onCreateLoader
    @Override
    public Loader<DbAdapter.ConsumptionCardData> onCreateLoader(int id, Bundle args)
    {
        // The loader takes the fragment's hydrometer as it is at creation time and reads its
        // option dates from args.
        return new myCardLoader(context, hydrometer, args);
    }

    @Override
    public void onLoadFinished(Loader<DbAdapter.ConsumptionCardData> loader, DbAdapter.ConsumptionCardData card)
    {
        // Only loader id 0 is handled; results from any other loader are ignored.
        if (loader.getId() == 0)
        {
            consumptionCard.loadCard(card);
            consumptionGraph.loadCard(card);
        }
    }

    @Override
    public void onLoaderReset(Loader<DbAdapter.ConsumptionCardData> loader)
    {
    }

    // MyAsyncTaskLoader
    public final static class myCardLoader extends MyAsyncTaskLoader<DbAdapter.ConsumptionCardData>
    {
        /**
         * Caches the result, so each loader instance queries the database once and later loads
         * return the same card.
         */
        private DbAdapter.ConsumptionCardData card;
        private Local.Hydrometer hydrometer;
        private DateTime.OptionDates optionDates;

        public myCardLoader(Context context, Local.Hydrometer hydrometer, Bundle args)
        {
            super(context);

            this.hydrometer = hydrometer;
            card = null;
            optionDates = new DateTime.OptionDates(args);
        }

        @Override
        public DbAdapter.ConsumptionCardData loadInBackground()
        {
            if (card == null)
            {
                // The database is closed in finally even when the fetch throws; the exception
                // still propagates out of the loader.
                DbAdapter db = new DbAdapter(getContext(), true, hydrometer);
                try
                {
                    db.open();
                    card = db.fetchReadingCard(optionDates);
                }
                finally
                {
                    db.close();
                }
            }
            return card;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registers this fragment as the loader callback target used by the base class.
        lmCallbacks = this;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        mCallbacks = (Callbacks)activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }
}
