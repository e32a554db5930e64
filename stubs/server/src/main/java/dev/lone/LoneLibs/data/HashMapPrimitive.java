// Stand-in for LoneLibs (dev.lone.LoneLibs.data.HashMapPrimitive): a map from int keys to int arrays.
package dev.lone.LoneLibs.data;

import java.util.HashMap;

public class HashMapPrimitive extends HashMap<Integer, int[]>
{
}
