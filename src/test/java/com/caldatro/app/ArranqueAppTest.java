package com.caldatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueAppTest {

    @Test
    public void laAppArrancaConElPluginCargado() throws Exception {
        Puente puente = new Puente();
        assertNotNull(puente.actividad.getBridge().getPlugin("Caldatro"));

        JSONObject respuesta = puente.llamar("estado", null);
        assertTrue(respuesta.toString(), respuesta.getBoolean("success"));
        JSONObject estado = respuesta.getJSONObject("data");
        assertFalse(estado.getBoolean("activo"));
        assertFalse(estado.getBoolean("en_viaje"));
        assertTrue(estado.isNull("viaje"));
        assertEquals(0, estado.getInt("pendientes"));
        assertEquals("ic_stat_caldatro",
                puente.actividad.getResources().getResourceEntryName(R.drawable.ic_stat_caldatro));
    }
}
