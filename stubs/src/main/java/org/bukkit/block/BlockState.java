// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
// A snapshot of a block that the world does not see until it is written back.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.material.MaterialData;

public class BlockState {
    private final Location location;
    private int type;
    private byte data;

    public BlockState(Location location, int type, byte data) {
        this.location = location;
        this.type = type;
        this.data = data;
    }

    public Material getType() {
        return Material.getMaterial(type);
    }

    public int getTypeId() {
        return type;
    }

    public void setType(Material type) {
        this.type = type.getId();
    }

    public void setTypeId(int type) {
        this.type = type;
    }

    public MaterialData getData() {
        return new MaterialData(type, data);
    }

    public void setData(MaterialData data) {
        this.data = data.getData();
    }

    public byte getRawData() {
        return data;
    }

    public void setRawData(byte data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.location.equals(location) && s.type == type && s.data == data;
    }

    @Override
    public int hashCode() {
        return Objects.hash(location, type, data);
    }
}
