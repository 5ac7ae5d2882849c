/*
 * Stops broken blocks from dropping items on the ground by putting their drops straight into the
 * breaking player's inventory while the config flag enabled is true. With cook-ores also set, iron
 * and gold ore give one ingot instead of their normal drops. A player with no empty slot cannot
 * break the block and is shown a title instead. The config is read on every break, so changes take
 * effect without re-registering.
 */
package com.belvelio.donotdrop;

import java.util.Collection;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class DoNotDrop extends JavaPlugin implements Listener{
    @Override
    public void onEnable() {
        // Plugin startup logic
        saveDefaultConfig();
        // Registering this plugin as its own listener is what routes block-break events to
        // onBlockBreak.
        getServer().getPluginManager().registerEvents(this,this);
    }

    @Override
    public void onDisable() {
        // Plugin shutdown logic
    }
    public boolean hasAvaliableSlot(Player player){
        // firstEmpty returns -1 when no slot is empty, so a partly filled stack does not count as
        // space.
        if (player.getInventory().firstEmpty()==-1){
            return false;
        }
        else{return true;}
    }
    /**
     * Breaks already cancelled by other plugins are skipped.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak( BlockBreakEvent event) {
        if (getConfig().getBoolean("enabled")){
        ItemStack item=null;
        Player player = event.getPlayer();
        Inventory inv = player.getInventory();
        Block blockBroken = event.getBlock();
        Collection<ItemStack> drops;
        // Only one empty slot is checked, so addItem can still overflow when drops need several
        // slots; anything that does not fit is dropped at the player.
        if (hasAvaliableSlot(player)) {
            if (getConfig().getBoolean("cook-ores")){
                if (blockBroken.getType()==Material.IRON_ORE){
                    item = new ItemStack(Material.IRON_INGOT,1);
                    inv.addItem(item);
                }
                else if(blockBroken.getType()==Material.GOLD_ORE){
                    item = new ItemStack(Material.GOLD_INGOT,1);
                    inv.addItem(item);
                }
                else{
                    drops = blockBroken.getDrops(player.getItemInHand());
                    for(ItemStack x : drops){
                        // addItem returns the stacks that did not fit, which are spawned at the
                        // player's feet.
                        for(ItemStack left : inv.addItem(x).values()){
                            player.getWorld().dropItem(player.getLocation(), left);
                        }
                    }
                }
            }
            else{
                drops = blockBroken.getDrops(player.getItemInHand());
                for(ItemStack x : drops){
                    for(ItemStack left : inv.addItem(x).values()){
                        player.getWorld().dropItem(player.getLocation(), left);
                    }
                }
            }
            // Cancelling suppresses the normal world drops, so the block has to be removed by hand
            // on the next line.
            event.setCancelled(true);
            blockBroken.setType(Material.AIR);

        }
        else{
            // The block stays in place while the inventory is full.
            event.setCancelled(true);
            player.sendTitle("Inventario pieno!","Per piacere svuotarlo");
            }

    }
}}
