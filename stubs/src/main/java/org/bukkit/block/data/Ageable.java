// Stand-in for the Bukkit API (org.bukkit.block.data.Ageable): only what the plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** Data of a block that grows through ages 0 to its maximum (crops, cactus, ...). */
public class Ageable extends BlockData {

    private final int maximumAge;
    private int age;

    public Ageable(Material material, int age, int maximumAge) {
        super(material);
        this.maximumAge = maximumAge;
        setAge(age);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        if (age < 0 || age > maximumAge) {
            throw new IllegalArgumentException("Age " + age + " is not between 0 and " + maximumAge);
        }
        this.age = age;
    }

    public int getMaximumAge() {
        return maximumAge;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((Ageable) o).age == age;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + age;
    }

    @Override
    public String toString() {
        return "Ageable{" + getMaterial() + ", age=" + age + "/" + maximumAge + "}";
    }
}
