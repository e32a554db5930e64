/*
 * Builds an item from an id of the form "material:number". The number becomes the item's custom
 * model data, and the item color is set to white. It is registered as the second provider in
 * ItemStackRegistry.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class MaterialDataProvider implements ItemStackProvider
{
   private static MaterialDataProvider instance;

   /**
    * Created lazily on first use and reused after that.
    */
   static MaterialDataProvider getInstance()
   {
      if (instance == null)
      {
         instance = new MaterialDataProvider();
      }
      return instance;
   }

   public static void init()
   {
      ItemStackRegistry.getInstance().register(getInstance());
   }

   @Override
   public ItemStack getItemStack(String itemId)
   {
      if (itemId == null)
      {
         return null;
      }

      if (itemId.startsWith("minecraft:"))
      {
         // replace removes every occurrence of "minecraft:", not only the leading one.
         itemId = itemId.replace("minecraft:", "");
      }

      // Example: "minecraft:leather_horse_armor:1001" becomes "leather_horse_armor:1001", which
      // splits into LEATHER_HORSE_ARMOR and 1001. Any other number of parts gives null.
      String[] split = itemId.split(":");
      if (split.length == 2)
      {
         Material mat = (Material) EnumUtils.enumValueOrDefault(split[0].toUpperCase(), Material.class, null);
         if (mat != null)
         {
            try
            {
               int customModelData = Integer.parseInt(split[1]);
               ItemStack item = new ItemStack(mat);

               // Both NBT writes happen on the fresh stack before it is returned.
               CosmeticNbt.setModelData(item, customModelData);
               CosmeticNbt.setItemColor(item, Color.WHITE);

               return item;
            }
            catch (NumberFormatException e)
            {
               // Null is also returned when the part after the colon is not an integer, such as
               // "stone:abc".
               return null;
            }
         }
      }
      return null;
   }
}
