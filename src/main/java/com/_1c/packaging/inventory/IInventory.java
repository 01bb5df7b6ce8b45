package com._1c.packaging.inventory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Реестр с версиями. Новая версия создается с помощью {@link #createNewVersion}, после чего фиксируется
 * с помощью {@link #commitNewVersion} или отменяется с помощью {@link #rollbackNewVersion}.
 */
@NotThreadSafe
public interface IInventory {

  /**
   * @return список имеющихся версий реестра
   */
  @Nonnull
  List<IInventoryVersion> getVersions();

  /**
   * @return текущая версия реестра или {@code null}, если ее нет
   */
  @Nullable
  IInventoryVersion getCurrentVersion();

  /**
   * @return предыдущая версия или {@code null}, если ее нет
   */
  @Nullable
  IInventoryVersion getPreviousVersion();

  /**
   * Делает указанную версию текущей.
   *
   * @param newVersion устанавливаемая версия
   */
  void activate(IInventoryVersion newVersion);

  /**
   * Захватывает блокировку реестра, ожидая не дольше указанного времени.
   *
   * @param timeout таймаут
   * @param unit единица времени, соответствующая таймауту
   * @throws InterruptedException если текущий поток был прерван во время ожидания
   */
  void lock(long timeout, TimeUnit unit) throws InterruptedException;

  /**
   * Захватывает блокировку реестра.
   */
  void lock();

  /**
   * Пытается захватить блокировку в течение указанного времени.
   *
   * @param timeout таймаут для блокировки
   * @param unit единица времени, соответствующая таймауту
   * @return true, если блокировка была захвачена
   * @throws InterruptedException если текущий поток был прерван во время ожидания
   */
  boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException;

  /**
   * Пытается захватить блокировку с возвратом статуса.
   *
   * @return true, если блокировка была захвачена
   */
  boolean tryLock();

  /**
   * Отпускает блокировку реестра.
   */
  void unlock();

  /**
   * Создает новую редактируемую версию на базе указанной.
   *
   * @param baseVersion версия, которая будет служить базисом для создания новой версии
   * @return редактируемая версия
   * @throws InterruptedException если текущий поток был прерван во время ожидания
   */
  IMutableInventoryVersion createNewVersion(@Nullable IInventoryVersion baseVersion) throws InterruptedException;

  /**
   * Фиксирует редактируемую версию.
   *
   * @throws InterruptedException если текущий поток был прерван во время ожидания
   */
  void commitNewVersion() throws InterruptedException;

  /**
   * Фиксирует редактируемую версию, не реагируя на прерывание потока.
   */
  void commitNewVersionUninterruptibly();

  /**
   * Отменяет создание новой версии.
   */
  void rollbackNewVersion();

  /**
   * @return редактируемая версия или {@code null}, если новая версия не создается
   */
  @Nullable
  IMutableInventoryVersion getEditingVersion();

  /**
   * @return тип реестра
   */
  InventoryType getType();

  /**
   * Добавляет слушателя изменений реестра.
   *
   * @param listener listener
   */
  void addListener(IInventoryListener listener);

  /**
   * Удаляет слушателя изменений реестра.
   *
   * @param listener listener
   */
  void removeListener(IInventoryListener listener);

  /**
   * @return интерфейс для обслуживания устаревших версий
   */
  @Nonnull
  IInventoryMaintenance getMaintenance();
}
