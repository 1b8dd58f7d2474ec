package com.alravia.android.util;

import com.alravia.android.R;

/**
 * Clase de utilidades
 * 
 * 
 */
public class Util {

    /**
     * Obtiene el texto 'apto' de una distancia numerica.
     * 
     * Si la distancia es mayor de 1000 metros, mostrara el texto en kilometros,
     * con 1 decimal. Si es menor de 100 metros, se mostrara "<100 m". Si no,
     * se mostrara en metros redondeado hacia abajo a centenas.
     * 
     * @param distance distancia numerica
     * @return el texto apto de una distancia
     */
    public static String distanceText(int distance) {
        StringBuilder distanceText = new StringBuilder();

        // Only values above 1000 use kilometres, so exactly 1000 prints "1000 m". Example: 2345
        // gives 2 and (2345 - 2000) / 100 = 3, so "2,3 Km". The decimal is cut off, not rounded,
        // and a comma separates it.
        if (distance > 1000) {
            int intDist = distance / 1000;
            distanceText.append(intDist).append(",")
                    .append((distance - intDist * 1000) / 100).append(" Km");
        } else if (distance < 100) {
            distanceText.append("<100 m");
        } else {
            // Integer division cuts down to whole hundreds: 150 gives "100 m" and 999 gives "900
            // m". Negative input takes the "<100 m" branch.
            distanceText.append(distance / 100).append("00 m");
        }
        return distanceText.toString();
    }

    /**
     * Obtiene el texto 'apto' para text2speech de una distancia numerica
     * 
     * @param distance distancia numerica
     * @return el texto apto de una distancia para text2speech
     */
    public static String distanceText2Speech(int distance) {
        StringBuilder distanceText = new StringBuilder();

        if (distance > 1000) {
            int intDist = distance / 1000;
            distanceText.append(intDist).append(" Kilometros ");
            int m = ((distance - intDist * 1000) / 100);
            // Whole kilometres leave out the metres part. For example, 3050 gives "3 Kilometros "
            // with a trailing space.
            if (m > 0) {
                distanceText.append(m).append("00 metros");
            }
        } else if (distance < 100) {
            distanceText.append("menos de 100 metros");
        } else {
            distanceText.append(distance / 100).append("00 metros");
        }
        return distanceText.toString();
    }

    /**
     * Obtiene el id con el texto explicativo del karma
     * 
     * @param karma
     * @return el id con el texto explicativo del karma
     */
    public static int karmaTextId(int karma) {

        int id = R.string.karma_0;

        // Every value of -3 or lower maps to one text. Zero and values above 10 match no case and
        // keep karma_0.
        if (karma <= -3) {
            id = R.string.karma_3n;
        } else {
            switch (karma) {
                case -2:
                    id = R.string.karma_2n;
                    break;
                case -1:
                    id = R.string.karma_1n;
                    break;
                case 1:
                case 2:
                case 3:
                    id = R.string.karma_1to3;
                    break;
                case 4:
                case 5:
                case 6:
                    id = R.string.karma_4to6;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    id = R.string.karma_7to10;
                    break;
            }
        }

        return id;
    }
}
