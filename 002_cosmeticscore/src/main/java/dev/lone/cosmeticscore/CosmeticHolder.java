/*
 * Tracks the cosmetics attached to one living entity and drives them whenever tick and
 * updateLocation are called. Cosmetics sit in one flat list plus two lookup maps, one keyed by
 * concrete class and one by settings slot; addCosmetic and removeCosmetic keep all three in step.
 * tick advances every cosmetic and, for players, derives velocity from the location that
 * updateLocation stores, while updateLocation also measures distance moved and passes the new
 * location to visual cosmetics. Wardrobe entry and exit, disabling or hiding cosmetics, and hiding
 * from single viewers guard against repeated calls with boolean flags and do their work through
 * TaskScheduler.runSync.
 */
package dev.lone.cosmeticscore;

import dev.lone.cosmeticscore.api.temporary.event.EnterWardrobeEvent;
import dev.lone.cosmeticscore.api.temporary.event.ExitWardrobeEvent;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.cliententity.armorstand.ClientArmorStand;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class CosmeticHolder {
  public final static Class[] COSMETIC_CLASSES = new Class[] {NameTagCosmetic.class, WardrobeCosmetic.class, HologramCosmetic.class};

  /**
   * May be null, which hasOwner reports; getLocation, getWorld, getOwnerEntityId and
   * shouldHideFrom dereference it directly, so callers need an owner first.
   */
  @Nullable public final LivingEntity owner;
  @Nullable public ClientArmorStand nameTag;
  /**
   * Every attached cosmetic; the two maps below index the same objects and are only kept
   * consistent through addCosmetic, removeCosmetic and clearCosmetics.
   */
  List cosmetics = Collections.synchronizedList(new ArrayList<>());
  /**
   * Keys are the exact runtime class from getClass, so a lookup by a supertype such as
   * CosmeticVisual finds only cosmetics whose concrete class is that type.
   */
  Map cosmeticsByClass = Collections.synchronizedMap(new HashMap<>());
  /**
   * Keyed by the slot from each cosmetic's settings; countCosmetics sums list sizes from here.
   */
  Map cosmeticsByType = Collections.synchronizedMap(new HashMap<>());
  private CosmeticItem hat;
  @Nullable ItemStack originalHatItem;
  public boolean allowMovement;
 
  protected Vector velocity = new Vector();
  /**
   * Null until the first tick, and updateLocation does nothing while it is null.
   */
  protected Location lastLocation;
  protected double distanceMoved;
  /**
   * Wall-clock millis of the last updateLocation that got past its early returns; the movement
   * checks compare against it.
   */
  long lastMoveTime;
  /**
   * Counts consecutive tick calls with distanceMoved above zero, so the first such tick leaves it
   * at 1.
   */
  int moveTicks;
  private boolean ready;
  @Nullable WardrobeCamera wardrobeCamera;
  public boolean visible;
  private boolean cosmeticsDisabled;
  private boolean otherCosmeticsHidden;


  public CosmeticHolder(LivingEntity owner){
    this.owner = owner;
  }

  public List getCosmetics(){
    return cosmetics;
  }

  /**
   * Concatenates the class lists in argument order into a new list; classes with no entry are
   * skipped, and no arguments give an empty list.
   */
  public List getCosmeticsByClasses(Class... cosmeticClasses){
    List list = new ArrayList();
    for (Class cosmeticClass : cosmeticClasses) {
      List cosmeticsByClass = getCosmeticsByClass(cosmeticClass);
      if (cosmeticsByClass != null) list.addAll(cosmeticsByClass);
    }
    return list;
  }

  /** Guaranteed to not be null */
  public List getCosmeticsOrEmpty(Class clazz){
    // When present, the live index list is returned, so adding to it changes the index; the
    // fallback is a fresh list stored nowhere.
    List cosmeticsByClass = getCosmeticsByClass(clazz);
    return cosmeticsByClass==null?new ArrayList<>():cosmeticsByClass;
  }

  @Nullable
  public List getCosmeticsByClass(Class clazz){
    // Returns the stored list itself; null only if no cosmetic of that exact class was added since
    // the last clear, and possibly empty after removals.
    return (List) cosmeticsByClass.get(clazz);
  }

  /**
   * Example: two cosmetics in one slot and one in another, counting both slots gives 3; a slot
   * passed twice is counted twice.
   */
  public final int countCosmetics(CosmeticSlot... slots){
    int i = 0;
    for (CosmeticSlot slot : slots) {
      List list = (List) cosmeticsByType.get(slot);
      if (list != null) i += list.size();
    }
    return i;
  }

  /**
   * Each cosmetic is disposed first, then the list and both maps are emptied together so no index
   * still points at a removed cosmetic.
   */
  public void clearCosmetics(){
    for (int i = 0; i < cosmetics.size(); i++) {
      ((Cosmetic) cosmetics.get(i)).dispose();
    }
    cosmetics.clear();
    cosmeticsByClass.clear();
    cosmeticsByType.clear();
  }

  /**
   * Removal uses the getClass and current settings slot as keys, the same keys addCosmetic used to
   * file it.
   */
  public void removeCosmetic(Cosmetic cosmetic){
    if (cosmetic == null) return;
    cosmetic.dispose();
    cosmetics.remove(cosmetic);
    List list = (List) this.cosmeticsByClass.get(cosmetic.getClass());
    if (list != null)
      list.remove(cosmetic);
    list = (List) this.cosmeticsByType.get(cosmetic.getSettings().slot);
    if (list != null)
      list.remove(cosmetic);
  }

  public void tick(){
    for (int i = 0; i < cosmetics.size(); i++) ((Cosmetic) cosmetics.get(i)).tick();

    final Location location = getLocation();
    // The first tick seeds lastLocation, which also enables updateLocation; the first displacement
    // is then zero.
    if (lastLocation == null) lastLocation = location;

    if (isPlayer()) {
      if (isMoving()) {
        velocity = location.toVector().subtract(lastLocation.toVector());
        // NaN or infinite components are replaced by zero so getVelocity never returns them.
        if (!Double.isFinite(velocity.getX()) || !Double.isFinite(velocity.getY()) || !Double.isFinite(velocity.getZ()))
        {
          velocity.setX(0);
          velocity.setY(0);
          velocity.setZ(0);
        }
      } else {
        // The existing vector is zeroed in place, so a caller still holding it from getVelocity
        // sees the zero too.
        if (velocity != null) {
          velocity.setX(0);
          velocity.setY(0);
          velocity.setZ(0);
        }
        distanceMoved = 0;
      }
    } else if (owner != null)
      velocity = owner.getVelocity();

    if (distanceMoved > 0) moveTicks++;
    else moveTicks = 0;
  }

  public void updateLocation(){
    if (lastLocation == null) return;

    Location location = getLocation();
    // If the previous world is unloaded the distance cannot be measured, so the location is reset
    // and lastMoveTime is left as is.
    if (!lastLocation.isWorldLoaded()) {
      lastLocation = location;
      distanceMoved = 0;
      return;
    }
    // Location.distance throws for locations in different worlds, so a world change counts as zero
    // movement.
    if (Objects.equals(location.getWorld(),lastLocation.getWorld())) {
      distanceMoved = location.distance(lastLocation);
    }else{
      distanceMoved = 0;
    }
    lastLocation = location;
    // Set on every call that gets this far, whether or not the entity moved; isNotMoving turns
    // true only after 200 ms pass without such a call.
    lastMoveTime = System.currentTimeMillis();
    List list = (List) cosmeticsByClass.get(CosmeticVisual.class);
    if (list != null) {
      // Size is read once before the loop rather than on each pass.
      for (int i = 0, size = list.size(); i < size; i++) {
        ((CosmeticVisual) list.get(i)).updateLocation();
      }
    }
  }

  public void addCosmetic(Cosmetic cosmetic){
    // No duplicate check: adding the same cosmetic twice files it twice in the list and in each
    // index.
    cosmetics.add(cosmetic);
    ((List) cosmeticsByClass.computeIfAbsent(cosmetic.getClass(), (clazz) -> new ArrayList())).add(cosmetic);
    ((List) cosmeticsByType.computeIfAbsent(cosmetic.getSettings().slot, (type) -> new ArrayList())).add(cosmetic);
  }

  public void spawnCosmetic(CosmeticSettings settings){
    addCosmetic(settings.instantiate(owner));
  }

  public double getDistanceMoved(){
    return distanceMoved;
  }

  public Vector getVelocity(){
    return velocity;
  }

  public boolean isPlayer(){
    return owner instanceof Player;
  }

  public Location getLocation(){
    // The assert fires only with JVM assertions enabled; otherwise a null owner fails on the
    // dereference below.
    assert (owner!=null);
    return owner.getLocation();
  }
  public World getWorld(){
    assert (owner!=null);
    return owner.getWorld();
  }
  public boolean isReady(){
    return ready;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public boolean isSneaking2(){
    if (isPlayer() && (owner != null))
      return ((Player)owner).isSneaking();
    return false;
  }
  @Nullable
  public Player getPlayer(){
    if (isPlayer()) return (Player) owner;
    else            return null;
  }

  /**
   * Volatile because it is written inside scheduled sync tasks and read from other calls.
   */
  private volatile boolean inWardrobe;
  volatile boolean hidden;
  private volatile boolean suppressed;
  public boolean spawned;
  /**
   * Non-players always report false whatever the flag holds.
   */
  public boolean isInWardrobe(){
    if(!isPlayer()) return false;
    return inWardrobe;
  }
  public void enterWardrobe(){
    enterWardrobeInternal(true);
  }
  public void enterWardrobeInternal(boolean animate){
    // Validation and location copies happen now; the event, flag and camera are set up later in a
    // sync task.
    if (!isPlayer()) throw new RuntimeException("NOT A PLAYER!");
    if (owner == null) throw new RuntimeException("Owner is null, wtf?");
    if (isInWardrobe()) return;

    // Clones keep the camera from changing the configured locations.
    Location loc = Config.getWardrobeLocation().clone();
    Location locLookAt = Config.getWardrobeLookAtLocation().clone();
    // A missing world on either location sends an error to the owner and aborts before any task is
    // scheduled.
    if ((loc.getWorld() == null) || (locLookAt.getWorld() == null)) {
      if (owner instanceof Player) {
        ErrorLogger.sendError(owner, "Error: please check the config.yml file and make sure locations are correct.");
      }
      
      return;
    }
  
    TaskScheduler.runSync(() -> {
      // When callEvent returns false, nothing is changed and the holder stays out of the wardrobe.
      if (!ListenerRegistry.callEvent(new EnterWardrobeEvent((Player) owner))) {
        return;
      }
      inWardrobe = true;
      wardrobeCamera = new WardrobeCamera(this);
      wardrobeCamera.start(loc, locLookAt, animate);
    });
  }

  public void exitWardrobe(){
    exitWardrobeInternal(false);
  }

  /**
   * Both paths clear the camera and flag at once, while ExitWardrobeEvent fires later on the
   * scheduler; a camera already stopping makes the call a no-op.
   */
  public void exitWardrobeInternal(boolean instant){
    if(wardrobeCamera==null) return;
    if (wardrobeCamera.isStopping()) return;

    if (!instant) {
      wardrobeCamera.stop();
    }
    else{
      wardrobeCamera.stopInstantly();
    }
    wardrobeCamera = null;
    inWardrobe = false;
    if (owner != null) TaskScheduler.runSyncLater(() -> ListenerRegistry.callEvent(new ExitWardrobeEvent((Player) owner)));
  }

  @Nullable
  public WardrobeCamera getWardrobeCamera(){
    return wardrobeCamera;
  }

  public boolean hasOwner(){
    return owner != null;
  }

  public int getOwnerEntityId(){
    // Throws NullPointerException with no owner; check hasOwner first.
    return owner.getEntityId();
  }

  @Nullable
  public LivingEntity getOwner(){
    return owner;
  }

  public void showToViewer(Player player) {
    // Only markers whose concrete class is exactly CosmeticMarker are shown, and the viewers map
    // is not touched.
    List list = (List)cosmeticsByClass.get(CosmeticMarker.class);
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        Cosmetic marker = (Cosmetic) list.get(i);
        marker.showTo(player);
      }
    }
  }

  public boolean isSpecial() {
    return this instanceof WardrobeHolder;
  }

  @Deprecated
  public boolean isMoving(){
    return !isNotMoving();
  }
  @Deprecated
  public boolean isNotMoving(){
    // Example: an update 150 ms ago counts as moving, one 250 ms ago as not moving.
    return System.currentTimeMillis() - lastMoveTime > 200;
  }

  @Deprecated
  public boolean hasJustStoppedMoving(){
    // True when tick saw no movement yet an update ran within the last 500 ms.
    return (moveTicks == 0 && System.currentTimeMillis() - lastMoveTime <= 500);
  }

  @Deprecated
  public boolean hasJustStartedMoving(){
    return (moveTicks == 1);
  }
  
  public boolean hasHat(){
    return hat != null;
  }

  public void setHat(CosmeticItem hat){
    this.hat = hat;
  }
  
  public CosmeticItem getHat(){
    return hat;
  }

  public Cosmetic findCosmetic(CosmeticSettings cameraSlot){
    // Returns the first match by settings equality in list order, or null; findAllCosmetics
    // collects every match.
    for (Cosmetic cosmetic : (List<Cosmetic>) cosmetics) {
      if (cosmetic.getSettings().equals(cameraSlot)) return cosmetic;
    }
    return null;
  }

  public List findAllCosmetics(CosmeticSettings cameraSlot){
    List list = new ArrayList();
    for (Cosmetic cosmetic : (List<Cosmetic>) cosmetics) {
      if (cosmetic.getSettings().equals(cameraSlot)) list.add(cosmetic);
    }
    return list;
  }
  /**
   * Returns the first cosmetic in list order whose settings name equals the argument, or null.
   */
  public Cosmetic findCosmeticByName(String name){
    for (Cosmetic cosmetic : (List<Cosmetic>) cosmetics) {
      if (cosmetic.getSettings().name.equals(name)) return cosmetic;
    }
    return null;
  }
  public boolean hasCosmetic(CosmeticSettings cameraSlot){
    return findCosmetic(cameraSlot) != null;
  }
  
  public boolean hasCosmeticNamed(String name){
    for (Cosmetic cosmetic : (List<Cosmetic>) cosmetics) {
      if (cosmetic.getSettings().name.equals(name)) return true;
    }
    return false;
  }

  public void disableCosmetics() {
    if (cosmeticsDisabled) return;
    if (!isPlayer()) throw new RuntimeException("Not a player!");
    // A running task blocks the change entirely; otherwise the flag flips at once and disposal
    // happens later, with cosmetics left in the list so enableCosmetics can respawn them.
    if (isTaskRunning()) return;
  
    cosmeticsDisabled = true;
    TaskScheduler.runSync(() -> {
      for (Cosmetic cosmetic : (List<Cosmetic>) getCosmetics()) { //Dispose all
        cosmetic.dispose();
      }
    });
  }

  public void enableCosmetics() {
    enableCosmeticsInternal(false);
  }

  public void enableCosmeticsInternal(boolean silent) {
    if (!cosmeticsDisabled) return;
    if (!isPlayer()) throw new RuntimeException("Not a player!");
    if(isTaskRunning()) return;
  
    cosmeticsDisabled = false;
    // With silent true the flag clears but nothing respawns, so cosmetics stay disposed until
    // spawned elsewhere.
    if (silent) return;

    TaskScheduler.runSync(() -> {
      for (Cosmetic cosmetic : (List<Cosmetic>) getCosmetics()) { //Re-initialize all
        // The disposed mark is cleared before spawn because these are the same objects
        // disableCosmetics disposed.
        cosmetic.setDisposed(false);
        cosmetic.spawn();
      }
    });
  }

  public void hideOtherCosmetics() {
    if (!isPlayer()) throw new RuntimeException("Not a player!");
    if(otherCosmeticsHidden) return;
    otherCosmeticsHidden = true;
    
    TaskScheduler.runSync(() -> {
      for (Cosmetic cosmetic : (List<Cosmetic>) getCosmetics()) { //Dispose all but wardrobe related
        // Kept are CosmeticItem instances and CosmeticMarker instances that are not
        // WardrobeCosmetic; all other cosmetics are disposed.
        if (
          cosmetic instanceof CosmeticItem
          || ((cosmetic instanceof CosmeticMarker) && !(cosmetic instanceof WardrobeCosmetic))
        ) continue;
  
        cosmetic.dispose();
      }
    });
  }

  public void showOtherCosmetics() {
    if (!isPlayer()) throw new RuntimeException("Not a player!");
    if(!otherCosmeticsHidden) return;
    otherCosmeticsHidden = false;

    TaskScheduler.runSync(() -> {
      for (Cosmetic cosmetic : (List<Cosmetic>) getCosmetics()) { //Re-initialize all but wardrobe related
        // Same filter as hideOtherCosmetics, so only the cosmetics it disposed are respawned.
        if (
          cosmetic instanceof CosmeticItem
          || ((cosmetic instanceof CosmeticMarker) && !(cosmetic instanceof WardrobeCosmetic))
        ) continue;
  
        cosmetic.setDisposed(false);
        cosmetic.spawn();
      }
    });
  }

  public boolean isCosmeticsDisabled() {
    return cosmeticsDisabled;
  }

  public boolean isTaskRunning(){
    return task != null && !task.isCancelled();
  }

  public BukkitTask task;
  public void cancelTask(){
    if (task!=null) task.cancel();
    task = null;
  }
  public void setTask(BukkitTask task){
    this.task = task;
  }

  /**
   * Holds the players the cosmetics are hidden from, with only key presence mattering; weak keys
   * let Player objects that are otherwise unreferenced be collected.
   */
  public WeakHashMap viewers = new WeakHashMap();

  private void setViewer(Player player, boolean b){
    if (b) viewers.put(player, (byte) 0);
    else viewers.remove(player);
  }

  private boolean isViewer(Player player){
    return viewers.containsKey(player);
  }

  /**
   * Example: with renderArea 32, a player 40 blocks from location is hidden, one 20 blocks away is
   * revealed subject to shouldHideFrom.
   */
  public void updateViewer(Player player,Location location,int renderArea){
    if (player == getOwner()) return;
    if (isSpecial()) return;
    if (!player.getWorld().equals(getWorld())) return;
    
    if (player.getLocation().distance(location) > renderArea) {
      hideFrom(player);
    } else {
      revealTo(player);
    }
  }

  /**
   * Only hides; showing again is left to revealTo.
   */
  public void checkVisibility(Player player) {
    if (player.equals(getPlayer())) return;
    if (owner instanceof Player) {
      boolean playerCanSeeOwner = player.canSee((Player) owner);
      if (!playerCanSeeOwner) {
        hideFrom(player);
      }
    }
  }

  public void hideFrom(Player player) {
    // Players already hidden are skipped, so each cosmetic receives one hideFrom per hide.
    if(isViewer(player)) return;

    for (Cosmetic cosmetic : (List<Cosmetic>) cosmetics) {
      cosmetic.hideFrom(player);
    }
    
    setViewer(player, true);
  }

  public void revealTo(Player player) {
    if(!isViewer(player)) return;
  
    // While shouldHideFrom is true, cosmetics stay hidden and the player stays in the hidden set,
    // so a later call can still reveal them.
    if (!shouldHideFrom(player)) {
      //The opposite of hideFrom.
      for (Cosmetic cosmetic : (List<Cosmetic>) cosmetics) {
        cosmetic.showTo(player);
      }
      setViewer(player, false);
    }
  }

  public boolean isHidden(){
    return hidden;
  }

  public void setSuppressed(boolean suppressed){
    this.suppressed = suppressed;
  }
  public boolean isSuppressed(){
    return suppressed;
  }

  /**
   * There are some cases when we want to hide the cosmetic to the public/player
   */
  public boolean shouldHideFrom(Player player){
    // Checked only when Nms.isAtLeast1_18_R2 is true.
    if (Nms.isAtLeast1_18_R2) {
      if (!player.canSee(owner)) return true;
    }
    // Any one of these owner states is enough to hide.
    if (owner.isInvisible())  return true;
    if (owner.isSwimming())   return true;
    if (owner.isGliding())    return true;
    if (owner.isDead())       return true;
    if (!owner.isValid())     return true;
    if (owner instanceof Player && EntityUtil.shouldHideCosmetics((Player) owner)) return true;

    return false;
  }

  public ItemStack getOriginalHatItem() {
    return originalHatItem;
  }

  public void setOriginalHatItem(ItemStack originalHatItem) {
    this.originalHatItem = originalHatItem;
  }
  
  public List getNearbyEntities() {
    // Looks up entities in the owner's world through TeleportUtil, so an owner is required.
    return TeleportUtil.getEntities(getWorld());
  }
}
