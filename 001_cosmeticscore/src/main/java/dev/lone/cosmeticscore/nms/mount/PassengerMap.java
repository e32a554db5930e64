/*
 * Keeps two static passenger records keyed by vehicle id that never feed each other: lists edited
 * one passenger at a time, and whole arrays replaced at once. Both getters hand back a new array,
 * so changing a returned array does not change what is stored.
 */
package dev.lone.cosmeticscore.nms.mount;

import dev.lone.LoneLibs.data.HashMapPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class PassengerMap
{
    private static final Map entityPassengers = Collections.synchronizedMap(new HashMapPrimitive());
    private static final Map passengerLists = Collections.synchronizedMap(new HashMap());

    public static int[] getPassengers(int entityId)
    {
        // Null means no list was ever made; an emptied list is kept, so a vehicle whose passengers
        // were all removed yields an empty array instead.
        List list = (List) passengerLists.get(entityId);
        if (list != null)
        {
            int[] array = new int[list.size()];
            int index = 0;
            for (int i = 0, listSize = list.size(); i < listSize; i++)
            {
                int p = (int) list.get(i);
                array[index++] = p;
            }
            return array;
        }
        return null;
    }

    public static void addPassenger(int vehicle, int entityId)
    {
        List l = (List) passengerLists.get(vehicle);
        if (l != null)
        {
            l.add(entityId);
        }
        else
        {
            l = new ArrayList();
            l.add(entityId);
            passengerLists.put(vehicle, l);
        }
    }

    public static void removePassenger(int vehicle, int entityId)
    {
        List l = (List) passengerLists.get(vehicle);
        if (l != null)
        {
            // Integer.valueOf makes this remove by value, not by index; only the first copy goes,
            // since addPassenger allows duplicates.
            l.remove(Integer.valueOf(entityId));
        }
    }

    public static int[] getPassengerArray(int entityId)
    {
        int[] a = (int[]) entityPassengers.get(entityId);
        if (a != null)
        {
            int[] newA = new int[a.length];
            for (int i = 0, consolesLength = a.length; i < consolesLength; i++)
            {
                int console = a[i];
                newA[i] = console;
            }
            return newA;
        }
        // Unlike getPassengers, an unknown vehicle gives an empty array rather than null.
        return new int[0];
    }

    public static void setPassengers(int vehicle, int[] passengers)
    {
        entityPassengers.put(vehicle, passengers);
    }
}
