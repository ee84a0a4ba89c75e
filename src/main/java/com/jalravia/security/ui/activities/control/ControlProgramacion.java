/*
 * Computes and keeps the schedule of periodic check-ins from a start-end window stored in
 * preferences. horarioAlLogearse parses the window and stores its start, end and next check-in
 * time under control_inicio, control_fin and control_marcacion. The other methods read those keys
 * together with control_intervalo and control_tolerancia, both in minutes, so they depend on what
 * it has stored. marcacionActiva tells whether now lies within tolerance of the next check-in, and
 * verificarEnvio sends an automatic check-in once that span has passed. Both
 * crearSiguienteMarcacion variants send a check-in, advance it by one interval, and recompute the
 * window when the time falls behind or the window ends.
 */
package com.jalravia.security.ui.activities.control;

import android.content.Context;
import android.util.Log;

import com.jalravia.security.api.responses.ControlResponse;
import com.jalravia.security.ui.activities.profile.ProfileActivity;
import com.jalravia.security.utils.DateTimeUtils;
import com.jalravia.security.utils.SpUtil;

import java.util.Calendar;

public class ControlProgramacion {


    //Metodo para verificar el horario en el login
    public static boolean horarioAlLogearse() {

        String CONTROL_HORARIO = SpUtil.getInstance().getString("control_horario");
        // The value is read as "HH:MM-HH:MM", so "22:00-06:00" gives a start of 22:00 and an end
        // of 06:00. A missing dash or colon throws ArrayIndexOutOfBoundsException, and non-digits
        // throw NumberFormatException.
        String[] horario_iniciofin = CONTROL_HORARIO.split("-");
        String strInicio = horario_iniciofin[0];
        String strFin = horario_iniciofin[1];

        String[] arrayInicio = strInicio.split(":");
        String[] arrayFin = strFin.split(":");

        int horaInicio = Integer.parseInt((arrayInicio[0]));
        int horaFin = Integer.parseInt((arrayFin[0]));

        int minInicio = Integer.parseInt((arrayInicio[1]));
        int minFin = Integer.parseInt((arrayFin[1]));

        Calendar calendario_inicial = Calendar.getInstance();
        Calendar calendario_final = Calendar.getInstance();

        // Equal start and end means there is no window: the control is switched off and no times
        // are stored.
        if (horaFin == horaInicio && minInicio == minFin) {
            //Si la hora es igual no marca nada
            SpUtil.getInstance().putBoolean("is_control_active", false);
            return false;
        } else if (horaFin >= horaInicio) {

            // Same-day window, so for 08:00-17:00 both the start and the end are set today.
            calendario_inicial.set(Calendar.HOUR_OF_DAY, horaInicio);
            calendario_inicial.set(Calendar.MINUTE, minInicio);
            calendario_inicial.set(Calendar.SECOND, 0);

            calendario_final.set(Calendar.HOUR_OF_DAY, horaFin);
            calendario_final.set(Calendar.MINUTE, minFin);
            calendario_final.set(Calendar.SECOND, 0);

        } else {

            calendario_inicial.set(Calendar.HOUR_OF_DAY, horaInicio);
            calendario_inicial.set(Calendar.MINUTE, minInicio);
            calendario_inicial.set(Calendar.SECOND, 0);

            // Overnight window, so for 22:00-06:00 the end moves to 06:00 tomorrow.
            calendario_final.add(Calendar.DAY_OF_WEEK, 1);
            calendario_final.set(Calendar.HOUR_OF_DAY, horaFin);
            calendario_final.set(Calendar.MINUTE, minFin);
            calendario_final.set(Calendar.SECOND, 0);

            // Before today's end, for example at 02:00, the window is the one that began the
            // previous evening: 22:00 yesterday to 06:00 today.
            Calendar calendario_fin_hoy = (Calendar) calendario_final.clone();
            calendario_fin_hoy.add(Calendar.DAY_OF_WEEK, -1);
            if (Calendar.getInstance().before(calendario_fin_hoy)) {
                calendario_inicial.add(Calendar.DAY_OF_WEEK, -1);
                calendario_final.add(Calendar.DAY_OF_WEEK, -1);
            }

        }

        // These are stored before the checks below because horarioFinalizado and horarioIniciado
        // read them back from preferences, not from the local calendars.
        SpUtil.getInstance().putLong("control_inicio", calendario_inicial.getTimeInMillis());
        SpUtil.getInstance().putLong("control_fin", calendario_final.getTimeInMillis());
        SpUtil.getInstance().putLong("control_marcacion", calendario_inicial.getTimeInMillis());

        // If today's window is already over, for example 17:30 against 08:00-17:00, both ends move
        // to tomorrow and the next check-in becomes tomorrow's start.
        if (horarioFinalizado()) {

            //Actualizacion de dia
            calendario_inicial.add(Calendar.DAY_OF_WEEK, 1);
            calendario_final.add(Calendar.DAY_OF_WEEK, 1);

            SpUtil.getInstance().putLong("control_inicio", calendario_inicial.getTimeInMillis());
            SpUtil.getInstance().putLong("control_fin", calendario_final.getTimeInMillis());
            SpUtil.getInstance().putLong("control_marcacion", calendario_inicial.getTimeInMillis());
            SpUtil.getInstance().putBoolean("is_control_active", true);

            Log.e("ST_CONTROL_INICIO A", DateTimeUtils.fechaIso(calendario_inicial));
            Log.e("ST_CONTROL_FIN A", DateTimeUtils.fechaIso(calendario_final));
            return true;

        } else if (horarioIniciado()) {

            Calendar calendario_actual = Calendar.getInstance();

            // Steps from the start by the interval until the time is no longer before now. With a
            // start of 08:00, an interval of 60 and the time now 10:15, it goes 09:00, 10:00, then
            // 11:00, which becomes the next check-in. control_intervalo must be positive for this
            // loop to end.
            while (calendario_inicial.before(calendario_actual)) {

                calendario_inicial.add(
                        Calendar.MINUTE,
                        SpUtil.getInstance().getInt("control_intervalo")
                );

            }

            //calendar_inicial es calendario_marcacion
            SpUtil.getInstance().putLong("control_marcacion", calendario_inicial.getTimeInMillis());

            SpUtil.getInstance().putBoolean("is_control_active", true);

            Log.e("ST_CONTROL_INICIO B", DateTimeUtils.fechaIso(calendario_inicial));
            Log.e("ST_CONTROL_FIN B", DateTimeUtils.fechaIso(calendario_final));
            return true;

        } else {

            // The window has not started yet, even counting tolerance, so the next check-in stays
            // at its start.
            SpUtil.getInstance().putBoolean("is_control_active", true);

            Log.e("ST_CONTROL_INICIO C", DateTimeUtils.fechaIso(calendario_inicial));
            Log.e("ST_CONTROL_FIN C", DateTimeUtils.fechaIso(calendario_final));
            return true;

        }
    }

    /**
     * Compares now with the stored control_fin, so it reflects the last value written to
     * preferences.
     */
    private static boolean horarioFinalizado() {

        Calendar calendario_actual = Calendar.getInstance();
        Calendar calendario_final = Calendar.getInstance();
        calendario_final.setTimeInMillis(SpUtil.getInstance().getLong("control_fin"));


        if (calendario_actual.after(calendario_final)) {

            //Ya finalizo el horario de hoy
            Log.e("HORARIO ", "FINALIZADO");
            return true;

        } else {

            return false;
        }
    }

    private static boolean horarioIniciado() {

        Calendar calendario_actual = Calendar.getInstance();
        Calendar calendario_inicial = Calendar.getInstance();
        calendario_inicial.setTimeInMillis(SpUtil.getInstance().getLong("control_inicio"));
        // Tolerance lets the window count as started early: a start of 08:00 with a tolerance of
        // 10 counts from 07:50.
        calendario_inicial.add(Calendar.MINUTE, -SpUtil.getInstance().getInt("control_tolerancia"));

        if (calendario_actual.before(calendario_inicial)) {

            //No ha iniciado el horario
            Log.e("HORARIO ", "SIN INICIAR");
            return false;

        } else {
            return true;
        }
    }


    /**
     * True only strictly between the check-in time minus tolerance and plus tolerance. For a
     * check-in at 10:00 with a tolerance of 5, that is after 09:55 and before 10:05.
     */
    public static boolean marcacionActiva(final Context c) {

        Calendar calendario_actual = Calendar.getInstance();

        Calendar cal_tolerancia_inicio = Calendar.getInstance();
        cal_tolerancia_inicio.setTimeInMillis(SpUtil.getInstance().getLong("control_marcacion"));
        cal_tolerancia_inicio.add(Calendar.MINUTE, -SpUtil.getInstance().getInt("control_tolerancia"));

        Calendar calendario_marcacion = Calendar.getInstance();
        calendario_marcacion.setTimeInMillis(SpUtil.getInstance().getLong("control_marcacion"));
        calendario_marcacion.add(Calendar.MINUTE, SpUtil.getInstance().getInt("control_tolerancia"));

        //Dentro del rango para marcar
        if (calendario_actual.after(cal_tolerancia_inicio) && calendario_actual.before(calendario_marcacion)) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * Once now is past the check-in time plus tolerance, it sends the automatic check-in and moves
     * the schedule on.
     */
    public static void verificarEnvio() {

        Calendar calendario_actual = Calendar.getInstance();
        Calendar calendario_marcacion = Calendar.getInstance();

        calendario_marcacion.setTimeInMillis(SpUtil.getInstance().getLong("control_marcacion"));
        calendario_marcacion.add(Calendar.MINUTE, SpUtil.getInstance().getInt("control_tolerancia"));

        //Si supera el rango del tiempo del calendario_marcacion
        if (calendario_actual.after(calendario_marcacion)) {

            crearSiguienteMarcacion();
            Log.e("ENVIAR ", "MARCACION");
        }
    }

    public static void crearSiguienteMarcacion() {

        // Saves the check-in time being sent under control_marcacion_envio before
        // control_marcacion is advanced below.
        SpUtil.getInstance().putLong("control_marcacion_envio", SpUtil.getInstance().getLong("control_marcacion"));

        ControlResponse controlResponse = new ControlResponse();
        // The two variants differ only in this argument, "0" here and "1" in
        // crearSiguienteMarcacionPorUsuario, and in the return value.
        controlResponse.create("0");

        Calendar calendario_siguiente = Calendar.getInstance();
        calendario_siguiente.setTimeInMillis(SpUtil.getInstance().getLong("control_marcacion"));
        calendario_siguiente.add(Calendar.MINUTE, SpUtil.getInstance().getInt("control_intervalo"));

        SpUtil.getInstance().putLong("control_marcacion", calendario_siguiente.getTimeInMillis());


        Calendar fechaActual = Calendar.getInstance();

        //fecha siguiente marcacion es antes que la actual?
        if (calendario_siguiente.before(fechaActual)) {

            // If several intervals were missed, one step is not enough. horarioAlLogearse
            // recomputes from now and steps the check-in past the current time.
            horarioAlLogearse();
        }

        //si ya finalizo el horario se vuelve a calcular
        if (horarioFinalizado()) {

            // After the last check-in of the window, this recomputes, which moves the schedule to
            // the next window. Both checks can call horarioAlLogearse in the same pass.
            horarioAlLogearse();
        }

        // The calls above may have changed the stored times, so a visible profile screen is
        // refreshed afterwards.
        actualizaVistaControl();

    }

    /**
     * Works like crearSiguienteMarcacion except for the argument passed to create, and always
     * returns true.
     */
    public static boolean crearSiguienteMarcacionPorUsuario() {

        SpUtil.getInstance().putLong("control_marcacion_envio", SpUtil.getInstance().getLong("control_marcacion"));

        ControlResponse controlResponse = new ControlResponse();
        controlResponse.create("1");

        Calendar calendario_siguiente = Calendar.getInstance();
        calendario_siguiente.setTimeInMillis(SpUtil.getInstance().getLong("control_marcacion"));
        calendario_siguiente.add(Calendar.MINUTE, SpUtil.getInstance().getInt("control_intervalo"));
        SpUtil.getInstance().putLong("control_marcacion", calendario_siguiente.getTimeInMillis());

        Calendar calendario_actual = Calendar.getInstance();

        if (calendario_siguiente.before(calendario_actual)) {
            horarioAlLogearse();

        }

        if (horarioFinalizado()) {
            horarioAlLogearse();
        }

        actualizaVistaControl();

        return true;

    }

    public static void actualizaVistaControl() {
        // Uses the static flag and static activity reference held by ProfileActivity, and calls
        // ControlNotify only while that screen is shown.
        if (ProfileActivity.isVisible) {
            ProfileActivity.mainActivity.ControlNotify();
        }
    }



}
