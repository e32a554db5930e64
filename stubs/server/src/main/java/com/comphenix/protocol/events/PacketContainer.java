// Stand-in for ProtocolLib (com.comphenix.protocol.events.PacketContainer): a packet object of the server with typed
// access to its fields.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.MinecraftKey;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class PacketContainer
{
    private final PacketType type;
    private final Object handle;

    /** A new packet object of the type's class, made with its no-argument constructor or, lacking one, without any. */
    public PacketContainer(PacketType type)
    {
        this(type, allocate(type));
    }

    public PacketContainer(PacketType type, Object handle)
    {
        this.type = type;
        this.handle = handle;
    }

    public Object getHandle()
    {
        return handle;
    }

    public PacketType getType()
    {
        return type;
    }

    public StructureModifier<Object> getModifier()
    {
        return new StructureModifier<>(handle, field -> true, null);
    }

    public <T> StructureModifier<T> getSpecificModifier(Class<T> fieldType)
    {
        return StructureModifier.ofType(handle, fieldType);
    }

    public StructureModifier<Integer> getIntegers()
    {
        return getSpecificModifier(int.class);
    }

    public StructureModifier<int[]> getIntegerArrays()
    {
        return getSpecificModifier(int[].class);
    }

    public StructureModifier<Float> getFloat()
    {
        return getSpecificModifier(float.class);
    }

    public StructureModifier<Boolean> getBooleans()
    {
        return getSpecificModifier(boolean.class);
    }

    /** Fields holding a server item, as Bukkit items (converted by the server hook). */
    public StructureModifier<ItemStack> getItemModifier()
    {
        return new StructureModifier<>(handle, field -> isNmsItem(field.getType()), new StructureModifier.Converter<>()
        {
            @Override
            public ItemStack toGeneric(Object fieldValue)
            {
                return ProtocolManager.getServerHook().toBukkitItem(fieldValue);
            }

            @Override
            public Object toField(Class<?> fieldType, ItemStack value)
            {
                return ProtocolManager.getServerHook().toNmsItem(value);
            }
        });
    }

    /** Fields holding a list of server items, as lists of Bukkit items. */
    public StructureModifier<List<ItemStack>> getItemListModifier()
    {
        return new StructureModifier<>(handle, PacketContainer::isNmsItemList, new StructureModifier.Converter<>()
        {
            @Override
            public List<ItemStack> toGeneric(Object fieldValue)
            {
                List<ItemStack> items = new ArrayList<>();
                for (Object item : (List<?>) fieldValue)
                    items.add(item == null ? null : ProtocolManager.getServerHook().toBukkitItem(item));
                return items;
            }

            @Override
            public Object toField(Class<?> fieldType, List<ItemStack> value)
            {
                List<Object> items = new ArrayList<>();
                for (ItemStack item : value)
                    items.add(item == null ? null : ProtocolManager.getServerHook().toNmsItem(item));
                return items;
            }
        });
    }

    /** Fields holding a server resource key, as "namespace:path" wrappers. */
    public StructureModifier<MinecraftKey> getMinecraftKeys()
    {
        return new StructureModifier<>(handle, field -> field.getType().getSimpleName().equals("MinecraftKey"), new StructureModifier.Converter<>()
        {
            @Override
            public MinecraftKey toGeneric(Object fieldValue)
            {
                String full = fieldValue.toString();
                int colon = full.indexOf(':');
                return colon < 0 ? new MinecraftKey("minecraft", full) : new MinecraftKey(full.substring(0, colon), full.substring(colon + 1));
            }

            @Override
            public Object toField(Class<?> fieldType, MinecraftKey value)
            {
                try
                {
                    Constructor<?> constructor = fieldType.getDeclaredConstructor(String.class, String.class);
                    constructor.setAccessible(true);
                    return constructor.newInstance(value.getPrefix(), value.getKey());
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException("Cannot make a " + fieldType.getName(), e);
                }
            }
        });
    }

    /** Fields holding the server's hand enum, as Hand (by constant order: main hand, off hand). */
    public StructureModifier<EnumWrappers.Hand> getHands()
    {
        return enumModifier("EnumHand", EnumWrappers.Hand.values());
    }

    /** Fields holding the old entity-use action enum, as EntityUseAction (by constant order). */
    @Deprecated
    public StructureModifier<EnumWrappers.EntityUseAction> getEntityUseActions()
    {
        return enumModifier("EnumEntityUseAction", EnumWrappers.EntityUseAction.values());
    }

    /** Fields holding an entity-use action object, wrapped. */
    public StructureModifier<WrappedEnumEntityUseAction> getEnumEntityUseActions()
    {
        return new StructureModifier<>(handle, field -> field.getType().getSimpleName().equals("EnumEntityUseAction"), new StructureModifier.Converter<>()
        {
            @Override
            public WrappedEnumEntityUseAction toGeneric(Object fieldValue)
            {
                return new WrappedEnumEntityUseAction(fieldValue);
            }

            @Override
            public Object toField(Class<?> fieldType, WrappedEnumEntityUseAction value)
            {
                return value.getHandle();
            }
        });
    }

    private <E extends Enum<E>> StructureModifier<E> enumModifier(String fieldTypeName, E[] constants)
    {
        // This stub maps constants by their position. ProtocolLib's enum converters map by
        // constant name, so the two agree only while both enums list their constants in the same
        // order, for example main hand first.
        return new StructureModifier<>(handle, field -> field.getType().isEnum() && field.getType().getSimpleName().equals(fieldTypeName), new StructureModifier.Converter<>()
        {
            @Override
            public E toGeneric(Object fieldValue)
            {
                return constants[((Enum<?>) fieldValue).ordinal()];
            }

            @Override
            public Object toField(Class<?> fieldType, E value)
            {
                return fieldType.getEnumConstants()[value.ordinal()];
            }
        });
    }

    private static boolean isNmsItem(Class<?> type)
    {
        return type.getSimpleName().equals("ItemStack") && type.getName().startsWith("net.minecraft.");
    }

    private static boolean isNmsItemList(Field field)
    {
        if (!List.class.isAssignableFrom(field.getType()) || !(field.getGenericType() instanceof ParameterizedType list))
            return false;
        Type element = list.getActualTypeArguments()[0];
        return element instanceof Class<?> c && isNmsItem(c);
    }

    private static Object allocate(PacketType type)
    {
        Class<?> packetClass;
        try
        {
            packetClass = Class.forName(type.getPacketClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException("The server has no packet class " + type.getPacketClassName() + " for " + type, e);
        }
        try
        {
            Constructor<?> constructor = packetClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (NoSuchMethodException e)
        {
            return allocateWithoutConstructor(packetClass);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot make a " + packetClass.getName(), e);
        }
    }

    private static Object allocateWithoutConstructor(Class<?> packetClass)
    {
        try
        {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            return unsafeClass.getMethod("allocateInstance", Class.class).invoke(theUnsafe.get(null), packetClass);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot make a " + packetClass.getName(), e);
        }
    }

    @Override
    public String toString()
    {
        return "PacketContainer[type=" + type + ", handle=" + handle + "]";
    }
}
