/*
 * Extends LizenzV2Feature with a collection of LizenzV2Jahr entries. The setter stores, in a new
 * list, what PojoHelper.createPojoClone returns for each element. The getter hands out only a
 * read-only view. Equality and hashing add that list to what the superclass already compares.
 */
package de.ixnovo.kondad2.pojo;

import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

/**
 * Spezielle Version von Feature für das Mapping auf das Lizenzfile.
 */
public class LizenzV2FeatureMain extends LizenzV2Feature {
	/**
	 * Stays null until setJahrList receives a non-null collection or the getter first runs; the
	 * getter replaces null with an empty ArrayList.
	 */
	private Collection<LizenzV2Jahr> jahrList;

	protected LizenzV2FeatureMain(Long id, String name, String bezeichnung) {
		super(id, name, bezeichnung);
	}

	/**
	 * Callers cannot add or remove entries through the returned view, so every change has to go
	 * through setJahrList.
	 */
	public Collection<LizenzV2Jahr> getJahrList() {
		if (jahrList == null)
			jahrList = new ArrayList<>();
		return Collections.unmodifiableCollection(jahrList);
	}

	/**
	 * Passing null resets the field to null. Otherwise the new list is built from the stream, so
	 * later adding to or removing from the caller's collection does not reach this object.
	 */
	public void setJahrList(Collection<LizenzV2Jahr> list) {
		if (list == null)
			jahrList = null;
		else
			jahrList = list.stream().map(lv2j -> PojoHelper.createPojoClone(lv2j)).collect(Collectors.toList());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((jahrList == null) ? 0 : jahrList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires the exact same class, so an instance of a subclass is never equal to one of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		LizenzV2FeatureMain other = (LizenzV2FeatureMain) obj;
		if (jahrList == null) {
			if (other.jahrList != null)
				return false;
		} else if (!jahrList.equals(other.jahrList))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LizenzV2FeatureMain [jahrList=" + jahrList + ", getId()=" + getId() + ", getName()=" + getName()
				+ ", getBezeichnung()=" + getBezeichnung() + ", getParent()=" + getParent() + ", isDeprecated()="
				+ isDeprecated() + ", getGueltigBis()=" + getGueltigBis() + ", toString()=" + super.toString()
				+ ", getClass()=" + getClass() + "]";
	}

}
