package com._1c.packaging.inventory;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Набор для обслуживания реестра.
 */
public interface IInventoryMaintenance {
    /**
     * Возвращает каталоги переданных версий. Возвращаемый Map содержит отображение номера версии в путь
     * к каталогу с ней.
     * <p>
     * <b>Внимание!</b> Будьте осторожны при работе с полученными результатами, так как за время между чтением списков
     * с существующими версиями и их удалением версии могли добавиться. Лучше всего работать в рамках
     * {@link IInventory#lock()}
     *
     * @param outdatedVersionNumbers список номеров версий, кандидатов на удаление
     * @return карта путей, отвечающих переданным версиям
     */
    @Nonnull
    Map<Integer, Path> findVersionsDirs(List<Integer> outdatedVersionNumbers);
}
