/*
 * Static helpers for the consumption screens that hand app recommendation to the shared
 * application base.
 */
package com.velmerex.consumption.common;

import android.content.Context;

import com.service.common.MyApplication;
import com.velmerex.consumption.ConsumptionListActivity;

public class CommonLocal
{
    public static void RecommendApp(Context contexto) { MyApplication.RecommendAppBase(contexto); }

    /**
     * The body is empty, so calling this leaves the activity unchanged.
     */
    public static void CheckLogin(ConsumptionListActivity consumptionListActivity) {}
}
