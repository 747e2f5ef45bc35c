package com.alteren.osmobile.util;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.alteren.osmobile.R;

import java.util.ArrayList;
import java.util.List;

public class DistanceUtils {

    private static final String KILOMETERS = "km";
    private static final String METERS = "ms";

    /**
     * Calcula menor distância até a localizacao de destino
     * @param myLocation Localizacao atual
     * @param targetLatLng Localizacao(ou Poligono) de destino
     * @param mode Nao utilizado no calculo
     * @param isUsePolygon Se é um poligono
     * @return menor distância
     */
    public static float getDistanceInMeters(Location myLocation, List<Location> targetLatLng, int mode, boolean isUsePolygon){
        if (!isUsePolygon){
            return DistanceUtils.getDistanceInMeters(myLocation, targetLatLng.get(0));
        }

        return getLessDistanceToPolygon(myLocation, targetLatLng);
    }

    public static float getDistanceInMeters(Location myLocation, Location targetLatLong){
        return getDistanceInMeters(myLocation.getLatitude(), myLocation.getLongitude(), targetLatLong.getLatitude(), targetLatLong.getLongitude());
    }

    /**
     * Calcula a menor distância até a linha do poligono
     */
    private static float getLessDistanceToPolygon(Location userLocation, List<Location> polygonLine){
        LatLng userLatLong = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        int minimalDistanceIndex = 0;

        float distanceToLine = calculateDistanceToPolygonLine(userLatLong, polygonLine.get(0), polygonLine.get(polygonLine.size() - 1));
        float minimalDistance = distanceToLine;

        for (Location targetLatLong : polygonLine) {
            if (++minimalDistanceIndex < polygonLine.size()){
                distanceToLine = calculateDistanceToPolygonLine(userLatLong, targetLatLong, polygonLine.get(minimalDistanceIndex));

                if (distanceToLine < minimalDistance){
                    minimalDistance = distanceToLine;
                }
            }
        }

        return minimalDistance;
    }

    private static float calculateDistanceToPolygonLine(LatLng userLocation, Location locationOnePolygonLatLong, Location locationTwoPolygonLatLong){
        double distance = PolyUtil.distanceToLine(
                userLocation,
                new LatLng(locationOnePolygonLatLong.getLatitude(), locationOnePolygonLatLong.getLongitude()),
                new LatLng(locationTwoPolygonLatLong.getLatitude(), locationTwoPolygonLatLong.getLongitude()));

        return (float) distance;
    }

    public static boolean stepIsArrived(Location currentLocation, List<Location> polygon){
        List<LatLng> polygonLatLng = new ArrayList<>();

        for (Location location : polygon) {
            polygonLatLng.add(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        LatLng userLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());

        return PolyUtil.containsLocation(userLatLng, polygonLatLng, true);
    }

    public static LatLng retrievePolygonCenter(List<LatLng> polygon){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng point : polygon) {
            builder.include(point);
        }

        LatLngBounds bounds = builder.build();

        return bounds.getCenter();
    }

    /**
     * Calcula distancia em metros entre dois pontos.
     * @param myLatLng Ponto 1
     * @param targetLatLng Ponto 2
     * @return Distância em metros
     */
    public static float getDistanceInMeters(LatLng myLatLng, LatLng targetLatLng){
        return getDistanceInMeters(myLatLng.latitude, myLatLng.longitude, targetLatLng.latitude, targetLatLng.longitude);
    }

    /**
     * Calcula distancia em metros entre dois pontos.
     * @param myLocation Localizacao atual
     * @param targetLatitude Latitude de destino
     * @param targetLongitude Longitude de destino
     * @return Distância em metros
     */
    public static float getDistanceInMeters(Location myLocation, double targetLatitude, double targetLongitude){
        return getDistanceInMeters(myLocation.getLatitude(), myLocation.getLongitude(), targetLatitude, targetLongitude);
    }

    /**
     *
     * Calcula distancia em metros entre dois pontos.
     * @param myLatitude Latitude atual
     * @param myLongitude Longitude atual
     * @param targetLatitude Latitude de destino
     * @param targetLongitude Longitude de destino
     * @return Distância em metros
     */
    public static float getDistanceInMeters(double myLatitude, double myLongitude, double targetLatitude, double targetLongitude){
        float distance[] = new float[3];
        Location.distanceBetween(myLatitude, myLongitude, targetLatitude, targetLongitude, distance);

        return distance[0];
    }

  /**
 *  Metodo utilizado para converter a distancia(inteiro) para uma STRING
 *  de acordo com as passadas como parametro.
 *
     */
    public static String distanceToString(int value){
        if(value >= 1000000 ){
            return distanceToString(value, 4);
        }else if(value >= 100000 ){
            return distanceToString(value, 3);
        }else if(value >= 10000 ){
            return distanceToString(value, 2);
        }else if(value >= 1000 ){
            return distanceToString(value, 1);
        }else{
            return String.valueOf(value).concat(" "+ METERS);
        }
    }

    private static String distanceToString(int value, int substring){
        String result;
        int km = value/1000;
        int ms = Integer.valueOf(String.valueOf(value).substring(substring));

        result = "".concat(String.valueOf(km)).concat(" " + KILOMETERS);
        result = result.concat(" " + ms + METERS);

        return result;
    }

    public static String generateRemainingTimeString(Context context, int value){
        String result = "";

        if(value > 1000){
            result = (value / 1000) * 4 + " " + context.getString(R.string.minutes);
        }else{
            result = context.getString(R.string.less_than_a_minute);
        }

        return result;
    }
}
