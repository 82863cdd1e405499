/*
 * Drives DetectorViaje directly with synthetic fixes and clock ticks, and records each listener
 * callback in order. The assertions check the state machine and the order of start, end and
 * discard notices.
 */
package com.caldatro.app;

import static org.junit.Assert.assertEquals;

import com.caldatro.app.DetectorViaje.Estado;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DetectorViajeTest {

    /** Lo que el detector avisa, en orden. */
    private final List<String> avisos = new ArrayList<>();
    /**
     * Holds the trip passed to the latest alTerminar, so tests can check its end time, points and
     * distance.
     */
    private DetectorViaje.Viaje ultimo;

    private final DetectorViaje detector = new DetectorViaje("android", "1.0.0",
            new DetectorViaje.Oyente() {
                @Override public void alIniciar(DetectorViaje.Viaje v) { avisos.add("inicio"); }
                @Override public void alTerminar(DetectorViaje.Viaje v) { avisos.add("fin"); ultimo = v; }
                @Override public void alDistraerse(long tMs) { avisos.add("distraccion"); }
                @Override public void alDescartar(DetectorViaje.Viaje v) { avisos.add("descartado"); }
            });

    /** Un fijo preciso, a tantos metros al norte de 40° N. */
    private void fijo(long tMs, double metros, double kmh) {
        // Converts metres north into degrees of latitude. The fifth argument is 5, well inside the
        // limit of 50 that the imprecision test probes.
        detector.ubicacion(tMs, 40 + metros / 111_195.0, -3.7, kmh, 5, false);
    }

    @Test
    public void empiezaTrasVeinteSegundosDeprisaYTerminaTrasTresMinutosParado() {
        fijo(0, 0, 20);
        fijo(10_000, 50, 4); // un fijo lento durante el arranque lo anula
        assertEquals(Estado.ESPERANDO, detector.getEstado());
        // The count restarts here at 20 km/h. At 39 s, 19 s in, the state is still POSIBLE_INICIO,
        // and at 40 s, 20 s in, the start fires.
        fijo(20_000, 100, 20);
        fijo(39_000, 200, 20);
        assertEquals(Estado.POSIBLE_INICIO, detector.getEstado());
        fijo(40_000, 300, 20);
        assertEquals(List.of("inicio"), avisos);

        fijo(45_000, 310, 3);
        fijo(100_000, 320, 6); // vuelve a moverse antes de los 180 s
        assertEquals(Estado.EN_VIAJE, detector.getEstado());
        fijo(105_000, 330, 3);
        // The final stop began with the 3 km/h fix at 105 s. 284.999 s is 1 ms short of 180 s
        // later, 285 s reaches it, and the trip's end is stamped at 105 s.
        fijo(284_999, 330, 0);
        assertEquals(Estado.POSIBLE_FIN, detector.getEstado());
        fijo(285_000, 330, 0);
        assertEquals(List.of("inicio", "fin"), avisos);
        assertEquals(105_000, ultimo.finMs);
    }

    @Test
    public void sinSenalDuranteDiezMinutosSeCierraEnElUltimoFijo() {
        detector.actividadEnVehiculo(0);
        fijo(0, 0, 50);
        fijo(5_000, 70, 50);
        detector.tick(604_999);
        assertEquals(Estado.EN_VIAJE, detector.getEstado());
        // 605 s is exactly 600 s after the last fix at 5 s, so the trip closes with that fix as
        // its end, not the tick.
        detector.tick(605_000);
        assertEquals(List.of("inicio", "fin"), avisos);
        assertEquals(5_000, ultimo.finMs);
    }

    @Test
    public void descartaFijosImprecisosOSinCoordenadas() {
        detector.ubicacion(0, 40, -3.7, 50, 51, false);
        detector.ubicacion(0, Double.NaN, -3.7, 50, 5, false);
        assertEquals(Estado.ESPERANDO, detector.getEstado());
        // Accuracy 50 passes where 51 did not, so the limit is inclusive.
        detector.ubicacion(0, 40, -3.7, 50, 50, false);
        assertEquals(Estado.POSIBLE_INICIO, detector.getEstado());
    }

    @Test
    public void guardaUnPuntoPorIntervaloYLosSaltosNoSumanDistancia() {
        detector.actividadEnVehiculo(0);
        for (int s = 0; s <= 10; s++) fijo(s * 1_000L, s * 16.67, 60);
        fijo(15_000, 10_000, 60); // 10 km en 5 s: un salto del GPS
        fijo(20_000, 10_083, 60);
        detector.forzarFin(20_000);

        assertEquals(5, ultimo.puntos.size());
        // The distance is 10 × 16.67 = 166.7 m plus the final 83 m, about 0.25 km; the 10 km jump
        // adds nothing.
        assertEquals(0.25, ultimo.km, 0.001);
    }
}
